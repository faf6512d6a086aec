/*
 * Shows a bundled HTML help page: newInstance stores the file name in the arguments, and
 * onCreateView loads that name from the app's asset folder into a WebView.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selvavel.cloudsensor.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class HelpPageFragment extends Fragment {

    private String defaultPage = "about.html";

    public static HelpPageFragment newInstance(String htmlFileName) {
        HelpPageFragment fragment = new HelpPageFragment();
        final Bundle args = new Bundle();
        args.putString("htmlFile", htmlFileName);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        WebView mWebView = (WebView) view.findViewById(R.id.webpage);
        // The URL is the asset path plus the stored name, so the argument must be a file name
        // relative to the assets root; a missing argument yields a URL ending in null.
        mWebView.loadUrl("file:///android_asset/" + getArguments().getString("htmlFile"));
        return view;
    }

}
