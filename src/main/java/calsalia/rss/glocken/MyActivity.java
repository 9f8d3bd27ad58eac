package calsalia.rss.glocken;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Base of the list and the player: the options menu holds About, which shows R.layout.about in a
 * dialog that ok closes.
 */
public class MyActivity extends Activity
{
	private static final int MENU_ABOUT = Menu.FIRST;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about).setIcon(R.drawable.about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the About id is handled here and reported as consumed; any other item goes on to
		// Activity's own handling.
		if (item.getItemId() == MENU_ABOUT) {
			About();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void About()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.menu_about);
		dialog.setContentView(R.layout.about);
		TextView tv = (TextView)dialog.findViewById(R.id.copyright);
		tv.setText(String.format(getString(R.string.about_copyright), Calendar.getInstance().get(Calendar.YEAR)));
		dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
