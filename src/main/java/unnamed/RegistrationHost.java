package unnamed;

/**
 * The activity hosting PhoneNameFragment: it refreshes the registration once the name is settled
 * and moves on to the device view.
 */
public interface RegistrationHost {
    void refreshRegistration();
}
