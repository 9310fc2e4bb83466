/*
 * Base class for detail screens: subclasses supply the toolbar and share titles, and this class
 * wires the shared behavior around them. It initializes analytics on create and hooks an optional
 * close button to the hosting ListWithDetailsActivity. On start it pushes the detail title into a
 * UniversalActivity host. isItemDeleted checks the Couchbase database for an entity's document.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.ListWithDetailsActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.model.CouchbaseEntity;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;

public abstract class BaseDetailsFragment extends Fragment {

    /**
     * @return  title, which will show in the toolbar at the details screen
     */
    protected abstract String getDetailTitle();

    /**
     * @return  title, which will share when user tap on share button
     */
    public abstract String getShareTitle();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics is initialized with the hosting activity each time a details fragment is
        // created.
        AnalyticsLogUtil.initFirebaseAnalytics(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        View closeDetailsButton = view.findViewById(R.id.closeDetailsButton);

        // Layouts without a close button only log a debug message, so subclasses may omit it.
        if (closeDetailsButton != null) {
            closeDetailsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if (BaseDetailsFragment.this.getActivity() instanceof ListWithDetailsActivity) {
                        ((ListWithDetailsActivity) BaseDetailsFragment.this.getActivity()).closeDetails();
                    } else {
                        // The host type is checked only when the button is clicked, so a wrong
                        // host fails at that moment and not when the fragment is attached.
                        throw new IllegalArgumentException("If you extends BaseDetailsFragment your activity should implement ListWithDetailsActivity");
                    }
                }
            });

        } else {
            LogUtil.logDebug("BaseDetailsFragment",
                    "didn't find closeDetailsButton view");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set only for UniversalActivity hosts; other activities get no title call.
        if (this.getActivity() instanceof UniversalActivity) {
            ((UniversalActivity) this.getActivity()).setDetailTitle(this.getDetailTitle());
        }
    }

    /**
     * Returns true both when no document exists for the entity's id and when the document is
     * marked deleted; the entity itself must be non-null.
     */
    public boolean isItemDeleted(CouchbaseEntity entity) {
        Document document = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(entity.getId());
        return document == null || document.isDeleted();
    }

}
