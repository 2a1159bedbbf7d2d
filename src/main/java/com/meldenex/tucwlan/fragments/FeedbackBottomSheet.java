/*
 * Bottom sheet with a yes button and a no button, and each one closes it. Yes also stores the
 * string "true" under network_suggestion_approved in the app's default preferences through Helper;
 * no stores nothing.
 */
package com.meldenex.tucwlan.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.meldenex.tucwlan.R;
import com.meldenex.tucwlan.utils.Helper;

/**
 * Asks whether the suggested eduroam network was allowed; "yes" is remembered, so the sheet is not
 * shown again.
 */
public class FeedbackBottomSheet extends BottomSheetDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        view.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored as text, so readers compare strings; the install test reads it back with
                // the default "false".
                Helper.saveSharedPreferences(requireContext(), "network_suggestion_approved", "true");
                dismiss();
            }
        });
        view.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
