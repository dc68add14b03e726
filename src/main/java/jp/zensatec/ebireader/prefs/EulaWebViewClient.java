/*
 * When the EULA page finishes loading, reveals the OK button on the first viewing and scrolls the
 * surrounding ScrollView back to the top.
 */
package jp.zensatec.ebireader.prefs;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import id.brivavel.ebireader.R;

class EulaWebViewClient extends WebViewClient {
    final ViewEULA eula; /* Outer class */
    
    EulaWebViewClient(ViewEULA eula) {
        super();
        this.eula = eula;
    } 

    @Override
    public void onPageFinished(WebView view, String url) {
        if (eula.firstTime) {
            eula.okButton.setVisibility(View.VISIBLE);
        }
        ScrollView sv = (ScrollView) eula.findViewById(R.id.scroller);
        sv.fullScroll(ScrollView.FOCUS_UP);
    }

}
