/*
 * Generic alert dialog whose texts and button actions come from the arguments set by newInstance.
 * onCreateDialog reads the arguments bundle again, so the dialog can be rebuilt with the same
 * values when the fragment is recreated. Each button gets a listener that forwards the dialog id
 * to MainActivity; only the positive one also carries the database id and coordinates.
 */
package eu.valriza.tools.torch.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import eu.valriza.tools.torch.R;

/**
 * Generic message dialog.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * Get new class instance containing parameters
     */
    public static MessageDialogFragment newInstance(
        int id,
        String title,
        String message,
        String positiveTitle,
        String negativeTitle,
        String neutralTitle,
        long dbId,
        double latitude,
        double longitude
    ) {
        MessageDialogFragment f = new MessageDialogFragment();

        // Supply parameters as an arguments
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateDialog, or the missing values come
        // back as defaults.
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive_title", positiveTitle);
        args.putString("negative_title", negativeTitle);
        args.putString("neutral_title", neutralTitle);
        args.putLong("db_id", dbId);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        f.setArguments(args);

        return f;
    }

    /**
     * Dialog callback
     * 
     * Parameters:
     *   Bundle savedInstanceState  Saved instance state
     *
     * Returns:
     *   Object  Alert dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int id = getArguments().getInt("id");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positiveTitle = getArguments().getString("positive_title");
        String negativeTitle = getArguments().getString("negative_title");
        String neutralTitle = getArguments().getString("neutral_title");
        long dbId = getArguments().getLong("db_id");
        double latitude = getArguments().getDouble("latitude");
        double longitude = getArguments().getDouble("longitude");

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // Set the dialog icon and title
        alert.setIcon(
            AppUtils.getIconResource()
        );
        alert.setTitle(
            title				
        );

        // Set the dialog message
        alert.setMessage(
            message				
        );

        // The positive listener is always attached; it is the only one that receives dbId,
        // latitude and longitude.
        alert.setPositiveButton(
            positiveTitle,
            new PositiveButtonListener(
                this,
                id,
                dbId,
                latitude,
                longitude
            )
        );
        // Neutral and negative titles must not be null; an empty string leaves that button out.
        if (!neutralTitle.equals("")) {
            // Set the dialog neutral button
            alert.setNeutralButton(
                neutralTitle,
                new NeutralButtonListener(
                    this,
                    id
                )
            );
        }
        if (!negativeTitle.equals("")) {
            // Set the dialog negative button
            alert.setNegativeButton(
                negativeTitle,
                new NegativeButtonListener(
                    this,
                    id
                )
            );
        }
        // Create the dialog
        return alert.create();
    }
}
