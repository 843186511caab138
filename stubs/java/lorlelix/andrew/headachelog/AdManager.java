/*
 * Stand-in for the ad banner: no ad service is reached. While the app is unpaid, the home and
 * new-log screens put this fragment in R.id.ad_container, where it shows a plain "Ad" strip.
 */
package lorlelix.andrew.headachelog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AdManager extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView banner = new TextView(inflater.getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.DKGRAY);
        return banner;
    }
}
