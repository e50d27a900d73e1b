/*
 * Shows a three-page intro in a pager that is kept in step with three tab buttons, then sends the
 * user on to the sign screen to register or log in. Swiping checks the matching button, and
 * checking a button moves the pager to the page index stored in its tag. Each page is a
 * SectionFragment whose arguments carry the page number and a background image. Its texts come
 * from the static arrays, indexed by that number. The font scale is pinned to 1.0 before the
 * layout is inflated.
 */
package com.obvirix.snapclap;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class TabbedActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * The four text arrays and both member arrays are indexed by page, so all must hold as many
     * entries as pageIds.
     */
    private static final int[] pageIds = {R.id.page1, R.id.page2, R.id.page3};
    private static final int[] titles = {R.string.pageTitle1a, R.string.pageTitle2a, R.string.pageTitle3a};
    private static final int[] altTitles = {R.string.pageTitle1b, R.string.pageTitle2b, R.string.pageTitle3b};
    private static final int[] subtitles = {R.string.subtitle1a, R.string.subtitle2a, R.string.subtitle3a};
    private static final int[] altSubtitles = {R.string.subtitle1b, R.string.subtitle2b, R.string.subtitle3b};
    /**
     * Loaded from assets on the first fragment view and shared by every page after that.
     */
    private static Typeface typeface;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager pager;

    /**
     * Filled in onCreate in pageIds order, so slot i holds the button for page i.
     */
    private CompoundButton[] tabButtons = new CompoundButton[pageIds.length];
    /**
     * Each slot is filled by getItem when the pager creates the fragment for that page.
     */
    private SectionFragment[] fragments = new SectionFragment[pageIds.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // Fixing fontScale at 1.0 makes the intro text ignore the system font size. It must run
        // before setContentView so that the layout is inflated with it.
        config.fontScale = 1.0f;

        resources.updateConfiguration(config, resources.getDisplayMetrics());

        setContentView(R.layout.activity_tabbed2);

        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.container);
        pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // With three pages, a limit of 2 keeps every page's fragment alive at the same time.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(this);

        findViewById(R.id.btnSignUp).setOnClickListener(this);
        findViewById(R.id.btnLogIn).setOnClickListener(this);

        for (int i = 0; i < pageIds.length; i++) {
            tabButtons[i] = findViewById(pageIds[i]);
            tabButtons[i].setOnCheckedChangeListener(this);
            // The tag is the page index that onCheckedChanged reads back.
            tabButtons[i].setTag(i);
        }
        Intent intent = getIntent();
        String action = intent == null ? null : intent.getAction();
        if (action != null && "Sign".equals(action)) {
            pager.setCurrentItem(3);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Checking the button fires onCheckedChanged, which sets the pager to the page it already
        // shows.
        tabButtons[position].setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        if (vid == R.id.btnSignUp) {
            openSignActivity("Register");
        } else if (vid == R.id.btnClose) {
            finish();
        } else if (vid == R.id.btnLogIn) {
            openSignActivity("Login");
        }
    }

    private void openSignActivity(String action) {
        Intent intent = new Intent(this, SignActivity.class).setAction(action);
        startActivity(intent);
        // The intro finishes after starting the sign screen, so pressing back there does not
        // return to it.
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Object tag = buttonView.getTag();
            // A button without a tag moves the pager to page 0.
            int i = tag == null ? 0 : (Integer) tag;
            pager.setCurrentItem(i);
        }
    }

    /**
     * A fragment that turns as a section of tabbed view.
     */
    public static final class SectionFragment extends Fragment {

        static SectionFragment newInstance(int page) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", page);
            int resid;
            // Page 0 gets intro3web, page 1 gets intro2web, page 2 gets intro4web, and any other
            // number gets intro1web.
            if(page == 0)
                resid = R.drawable.intro3web;
            else if(page == 1)
                resid = R.drawable.intro2web;
            else if(page == 2)
                resid = R.drawable.intro4web;
            else
                resid = R.drawable.intro1web;
            args.putInt("bg_resid", resid);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            boolean login = false;
            View rootView;
            Bundle args = getArguments();
            if (args != null) {
                // Section number 3 inflates the sign layout, and any other number the intro
                // layout. A missing arguments bundle counts as intro.
                login = args.getInt("section_number") == 3;
            }
            if (login) {
                rootView = inflater.inflate(R.layout.fragment_sign, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_tabbed2, container, false);
            }
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Bundle args = getArguments();

            // Unlike onCreateView, this assumes the arguments exist, so the fragment must be built
            // through newInstance.
            int page = args.getInt("section_number");
            if (typeface == null) {
                typeface = Typeface.createFromAsset(getContext().getAssets(), "helvetica-neue-medium.ttf");
            }
            Typeface typeface = TabbedActivity.typeface;
            TextView title = view.findViewById(R.id.titleText);
            // The page number indexes the text arrays directly, so it must be 0, 1 or 2.
            title.setText(titles[page]);
            title.setTypeface(typeface);
            TextView subtitle = view.findViewById(R.id.subText);
            subtitle.setText(subtitles[page]);
            subtitle.setTypeface(typeface);
            title = view.findViewById(R.id.titleText2);
            title.setText(altTitles[page]);
            title.setTypeface(typeface);
            subtitle = view.findViewById(R.id.subText2);
            subtitle.setText(altSubtitles[page]);
            subtitle.setTypeface(typeface);
            ((ImageView) view.findViewById(R.id.backgroundImg)).setImageResource(args.getInt("bg_resid"));
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private final class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            fragments[position] = SectionFragment.newInstance(position);
            // The same fragment is kept in fragments at its position, so the array holds the
            // latest fragment created for each page.
            return fragments[position];
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return pageIds.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles count from 1, so position 0 gives SECTION 1.
            return String.format(Locale.US, "SECTION %d", position + 1);
        }
    }
}
