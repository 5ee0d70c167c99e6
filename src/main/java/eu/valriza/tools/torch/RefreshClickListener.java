/*
 * Forwards each click on its view to the owning report fragment's refreshReport.
 */
package eu.valriza.tools.torch;

import android.view.View;

// refresh
class RefreshClickListener implements View.OnClickListener
{
	final ReportFragment owner;

	RefreshClickListener(ReportFragment owner)
	{
		this.owner = owner;
	}

	// click listener
	@Override
	public void onClick(View v)
	{
		owner.refreshReport();
	}
}
