/*
 * Click handler built with the ReportFragment it serves; on each click it builds a fresh
 * ReportLogger on that fragment's activity, for the main-activity source, to empty the log file.
 */
package eu.valriza.tools.torch;

import android.view.View;
import eu.valriza.tools.torch.tools.ReportLogger;

// clears the report file, then refreshes the report
class ClearReportClickListener implements View.OnClickListener
{
	final ReportFragment owner;

	ClearReportClickListener(ReportFragment owner)
	{
		this.owner = owner;
	}

	// click listener
	@Override
	public void onClick(View v)
	{
		// Clearing runs before the refresh, so the reloaded report reflects the cleared file.
		new ReportLogger(owner.getActivity(), ReportLogger.ReportSource.RSS_MAIN_ACTIVITY).clearFile();

		// refreshReport rereads the file, so the view shows what clearFile left.
		owner.refreshReport();
	}
}
