/*
 * Lets the user rename this phone's device record on the cloud platform. The text field starts
 * with CloudProfile's device name, and the save button is disabled whenever the field is edited
 * down to empty. Saving an unchanged name only asks the host to refresh its registration. A new
 * name goes through renameDevice as a JSON PUT to the device's managed object, using an OkHttp
 * client built on first use and reused across retries. Network failures and error responses show
 * Snackbars with retry or close actions. A 200 response stores the name in CloudProfile and
 * refreshes the host, which must implement RegistrationHost.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static java.net.HttpURLConnection.HTTP_OK;

public class PhoneNameFragment extends Fragment {

    /**
     * Built on the first rename and kept for later ones, including Snackbar retries.
     */
    private OkHttpClient httpClient = null;
    private CloudProfile cloudProfile;

    private String logTag = PhoneNameFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cloudProfile = CloudProfile.getInstance();

        View view = inflater.inflate(R.layout.status_register_sucessful_view, container, false);
        return view;
    }


    private void renameDevice(final String name) {

        // The config is loaded again on every call, but the client is built only from the config
        // seen on the first call.
        CloudConfig config = CloudConfig.load(getActivity());
        if(httpClient==null){
            httpClient = HttpRequests.createClient(config, logTag);
        }

        //{ "name": "" }
        JSONObject jsonObject = new JSONObject();

        // The body becomes {"name": name}. If put throws, the stack trace is printed and the
        // request is still sent.
        try {
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The device id from the loaded config selects which managed object is renamed.
        Request request = HttpRequests.buildPutRequest(config, "/inventory/managedObjects/" + config.getDeviceId(), jsonObject.toString());


        // enqueue delivers the callback on an OkHttp background thread, not the UI thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The screen was left while the request was on its way.
                if (getView() == null) {
                    return;
                }
                // A missing connection and any other failure show different messages. Both offer a
                // retry that calls renameDevice again with the same name.
                if (!TelephonyUtils.isNetworkConnected(getActivity())) {
                    Snackbar snackbar = Snackbar
                            .make(getView(), getString(R.string.no_connection_title), Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(Color.RED);
                    snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            renameDevice(name);
                        }
                    });
                    snackbar.show();

                } else {
                    Snackbar snackbar = Snackbar
                            .make(getView(), getString(R.string.error_changing_device_name), Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(Color.RED);
                    snackbar.setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            renameDevice(name);
                        }
                    });
                    snackbar.show();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so the response is closed first to free the connection.
                // The status code can still be read after closing.
                response.close();
                if (getView() == null) {
                    return;
                }
                // isSuccessful accepts codes 200 to 299, but only 200 shows the saved message. A
                // 204, for example, passes this check and shows nothing.
                if (response.isSuccessful()) {



                    if (response.code() == HTTP_OK) {

                        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.smartphone_name_saved), Snackbar.LENGTH_LONG);

                        // The name is stored and the host refreshed when the Snackbar appears, not
                        // when it is dismissed. The cast throws unless the host implements
                        // RegistrationHost.
                        snackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onShown(Snackbar snackbar) {
                                CloudProfile.getInstance().setDeviceName(name);
                                ((RegistrationHost) getActivity()).refreshRegistration();
                            }
                        });

                        snackbar.show();

                    }

                } else {

                    Snackbar snackbar = Snackbar
                            .make(getView(), getString(R.string.error_message_on_change_device_name), Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(Color.RED);
                    // A response outside 2xx offers only CLOSE, which finishes the host activity.
                    snackbar.setAction("CLOSE", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    });
                    snackbar.show();
                }
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // getView() is set here because onCreateView has returned.
        final Button saveButton = (Button) getView().findViewById(R.id.save_new_name_button);

        final EditText text = (EditText) getView().findViewById(R.id.set_phone_name);


        if(cloudProfile!=null) {
            text.setText(cloudProfile.getDeviceName(), TextView.BufferType.EDITABLE);
        }


        //disable the button to avoid empty registration names
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty string disables the button; a name made only of spaces is allowed.
                saveButton.setEnabled(!s.toString().isEmpty());
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // When the text equals the stored name, no request is sent; the registration
                // refresh still runs once the Snackbar appears.
                if (cloudProfile.getDeviceName().equals(text.getText().toString())) {


                    Snackbar snackbar = Snackbar.make(getView(), R.string.smartphone_name_allready_saved, Snackbar.LENGTH_LONG);

                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onShown(Snackbar snackbar) {
                            ((RegistrationHost) getActivity()).refreshRegistration();
                        }
                    });

                    snackbar.show();
                } else {

                    renameDevice(text.getText().toString());
                }
            }
        });
    }
}
