/*
 * Shows the failed-registration screen with a retry button. A click shuts down the CloudProfile
 * instance if one exists. Only when there is no instance does it open the welcome screen and
 * finish the current activity itself.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.WelcomeScreenActivity;

public class RegisterFailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.status_register_fail_view, container, false);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // getView() is set here because onActivityCreated runs after onCreateView.
        Button retryButton = (Button) getView().findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CloudProfile instance = CloudProfile.getInstance();
                if (instance != null) {
                    // When an instance exists, no screen is started here and this activity is not
                    // finished.
                    instance.shutdown();
                } else {
                    Intent welcomeIntent = new Intent(getActivity(), WelcomeScreenActivity.class);
                    startActivity(welcomeIntent);
                    getActivity().finish();
                }
            }
        });
    }

}
