/*
 * Maps each navigation drawer entry to the screen it opens: an id string, the activity class to
 * start, an icon and a title resource, and an optional fragment class. Entries whose activity is
 * UniversalActivity each carry the fragment that activity should host, while SCHEDULE, MAP,
 * TWITTER and ABOUT pass null and open their own activities. Callers read these values through the
 * getters, and findById turns an id string back into a constant.
 */
package com.calvivel.eventor.enums;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.MapsActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.fragments.ExhibitorsListFragment;
import com.calvivel.eventor.fragments.NewsListFragment;
import com.calvivel.eventor.fragments.SpeakerListFragment;
import com.calvivel.eventor.fragments.SponsorListFragment;
import com.calvivel.eventor.fragments.TalksListFragment;

public enum NavigationDrawerMenu {
    /**
     * Constructor arguments are id, activity, icon, title, fragment; the icon comes before the
     * title here, while the getters list the title first.
     */
    SCHEDULE("Scheduler", SchedulerActivity.class, R.drawable.ic_dashboard_schedule, R.string.button_dashboard_title_schedule, null),
    AGENDA("Agenda", UniversalActivity.class, R.drawable.ic_dashboard_agenda, R.string.button_dashboard_title_agenda, AgendaFragment.class),
    TALKS("Talks", UniversalActivity.class, R.drawable.ic_dashboard_talks, R.string.button_dashboard_title_talks, TalksListFragment.class),
    SPEAKERS("Speakers", UniversalActivity.class, R.drawable.ic_dashboard_speakers, R.string.button_dashboard_title_speakers, SpeakerListFragment.class),
    SPONSORS("Sponsors", UniversalActivity.class, R.drawable.ic_dashboard_sponsors, R.string.button_dashboard_title_sponsors, SponsorListFragment.class),
    EXHIBITORS("Exhibitors", UniversalActivity.class, R.drawable.ic_dashboard_exhibitors, R.string.button_dashboard_title_exhibitors, ExhibitorsListFragment.class),
    MAP("Map", MapsActivity.class, R.drawable.ic_dashboard_map, R.string.button_dashboard_title_map,  null),
    TWITTER("Twitter", AllEventsActivity.class, R.drawable.ic_dashboard_twitter, R.string.button_dashboard_title_twitter,  null),
    NEWS("News", UniversalActivity.class, R.drawable.ic_dashboard_news, R.string.button_dashboard_title_news, NewsListFragment.class),
    ABOUT("About", AboutActivity.class, R.drawable.ic_dashboard_about, R.string.button_dashboard_title_about,  null);

    public int getTitleResourceId() {
        return titleResourceId;
    }

    /**
     * The field is typed as an Activity subclass, but the getter widens it to Class<?>.
     */
    public Class<?> getActivityClass() {
        return activityClass;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    /**
     * Returns null for the four entries that open their own activity, so callers must check before
     * instantiating a fragment.
     */
    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    private int titleResourceId;
    private Class<? extends Activity> activityClass;
    private int imageResourceId;
    private Class<? extends Fragment> fragmentClass;

    /**
     * Matched case-sensitively by findById; keep the values distinct or the earlier branch wins.
     */
    private String  id;

    /**
     * Both resource ids are plain ints, so swapping the icon and title arguments still compiles
     * and only shows up at runtime as a wrong image or text.
     */
    NavigationDrawerMenu(String id, Class<? extends Activity> activityClass, int imageResourceId, int titleResourceId, Class<? extends Fragment> fragmentClass) {
        this.id = id;
        this.activityClass = activityClass;
        this.imageResourceId = imageResourceId;
        this.titleResourceId = titleResourceId;
        this.fragmentClass = fragmentClass;
    }

    /**
     * Because this is an instance method, it must be called on some constant even though the
     * result does not depend on which one. Each comparison calls equals on the constant's id, so a
     * null argument does not throw; it simply matches nothing.
     */
    public NavigationDrawerMenu findById(String id){
        if(SCHEDULE.id.equals(id)){
            return NavigationDrawerMenu.SCHEDULE;
        } else if(AGENDA.id.equals(id)){
            return NavigationDrawerMenu.AGENDA;
        } else if(TALKS.id.equals(id)){
            return NavigationDrawerMenu.TALKS;
        }  else if(SPEAKERS.id.equals(id)){
            return NavigationDrawerMenu.SPEAKERS;
        }  else if(SPONSORS.id.equals(id)){
            return NavigationDrawerMenu.SPONSORS;
        }  else if(EXHIBITORS.id.equals(id)){
            return NavigationDrawerMenu.EXHIBITORS;
        }  else if(MAP.id.equals(id)){
            return NavigationDrawerMenu.MAP;
        }  else if(TWITTER.id.equals(id)){
            return NavigationDrawerMenu.TWITTER;
        }  else if(NEWS.id.equals(id)){
            return NavigationDrawerMenu.NEWS;
        } else{
            return NavigationDrawerMenu.ABOUT;
        }
    }


}
