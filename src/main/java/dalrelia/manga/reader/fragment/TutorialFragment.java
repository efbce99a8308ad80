/*
 * Renders one tutorial page chosen by an int position passed in the arguments. onCreateView first
 * reads that position, then inflates the notification layout for 2 or the picture layout for any
 * other value, and loadTutorial wires up the views of whichever layout it got. On the notification
 * page both buttons call startHome on the hosting TutorialActivity, and the allow button first
 * saves receive_push as true in the app's shared preferences. Other pages load an image with Glide
 * and set a description text.
 */
package dalrelia.manga.reader.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.TutorialActivity;

public class TutorialFragment extends Fragment {

    private ImageView imgTutorial;
    private TextView tvDescription;
    private TextView tvSkip;
    /**
     * Stays 0 when no arguments were set. A value of 2 selects the notification layout, while 0
     * and 1 index the tutorials and tutorial_descriptions arrays.
     */
    private int position = 0;
    private LinearLayout btnAllow;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before the layout choice below, because it replaces position with the value
        // from the arguments.
        getExtraData();
        View root;
        if (position == 2) {
            root = inflater.inflate(R.layout.tutorial_notification_fragment, container, false);
        }
        else root = inflater.inflate(R.layout.tutorial_fragment, container, false);
        loadTutorial(root, position);
        return root;
    }

    private void getExtraData() {
        if (getArguments() != null) {
            this.position = getArguments().getInt("position");
        }
    }

    private void loadTutorial(View root, int position) {
        if (position == 2) {
            tvSkip = root.findViewById(R.id.tvSkip);
            btnAllow = root.findViewById(R.id.btnAllow);
            tvSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TutorialActivity) getActivity()).startHome();
                }
            });
            btnAllow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences();
                    // commit writes synchronously, so the flag is stored before startHome runs.
                    sharedPreferences.edit().putBoolean("receive_push",true).commit();
                    ((TutorialActivity) getActivity()).startHome();
                }
            });
        } else {
            imgTutorial = root.findViewById(R.id.imgTutorial);
            tvDescription = root.findViewById(R.id.tvDescription);
            Glide.with(getContext()).load(tutorials[position]).into(imgTutorial);
            tvDescription.setText(getResources().getText(tutorial_descriptions[position]));
        }
    }

    /**
     * These are parallel arrays: the same index picks an image and its description text.
     */
    private int[] tutorials = {R.drawable.tutorial1, R.drawable.tutorial2};
    private int[] tutorial_descriptions = {R.string.tutorial1, R.string.tutorial2};

    /**
     * Stores position in the arguments bundle so that getExtraData can read it back in
     * onCreateView.
     */
    public static TutorialFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
