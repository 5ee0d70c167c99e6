/*
 * Click handler bound to a ReportFragment that reads the fragment's dataView text and gives it,
 * with the application context rather than the activity, to the fragment's copyToClipboard.
 */
package eu.valriza.tools.torch;

import android.view.View;

// passes the shown text to the owner's clipboard copy
class CopyReportClickListener implements View.OnClickListener
{
	final ReportFragment owner;

	CopyReportClickListener(ReportFragment owner)
	{
		this.owner = owner;
	}

	// click listener
	@Override
	public void onClick(View v)
	{
		// Takes the text shown at click time, so the copy matches what the user sees.
		String s = owner.dataView.getText().toString();

		owner.copyToClipboard(owner.getActivity().getApplicationContext(), s);
	}
}
