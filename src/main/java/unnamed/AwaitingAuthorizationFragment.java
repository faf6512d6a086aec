/*
 * Shows a waiting screen whose text comes from the hosting activity's launch intent: the layout is
 * inflated first, then, once the view exists, the string extra under DISPLAYED_PENDING_TEXT is
 * copied into its text view.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;

public class AwaitingAuthorizationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.awaiting_authorization_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            final TextView pendingText = (TextView) view.findViewById(R.id.awaiting_text_view);
            final Intent intent = getActivity().getIntent();

            if (intent != null) {
                final Bundle extras = intent.getExtras();
                // A missing key makes getString return null, which leaves the text view empty.
                final String displayedPendingText = extras.getString("DISPLAYED_PENDING_TEXT");
                pendingText.setText(displayedPendingText);
            }
        }
    }
}
