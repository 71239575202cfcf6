/*
 * Runs the transfer screen, which lists confirmed items and turns barcode scans into balance
 * selections. A child ConfirmedItemFragment shows the items held in the activity's confirmed-item
 * container, and each DataModelEvent refreshes that list and toggles the empty-state text. A
 * ScanEvent is looked up in a background task against item and balance rows for the user's default
 * site and storeroom. The result either goes straight to the activity as one chosen balance or
 * opens SelectBalanceFragment to let the user pick. EventBus delivery runs only between onResume
 * and onPause, and the host activity is cast to TransferActivity, ConfirmedItemHolder,
 * DataProvider and BalanceReceiver.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransferFragment extends AbstractCameraScanningFragment
{
	private FloatingActionButton fab;
	private TextView emptyText;
	/**
	 * Result of one scan lookup: numItems counts positive balances for a matching item number,
	 * numBins counts balance rows in a matching bin, and singleResult is set only when one of
	 * those lookups picks exactly one balance.
	 */
	private static class Response
	{
		Balance singleResult;
		int numBins;
		int numItems;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, the fragment's onCreateOptionsMenu is never called and the checkmark menu
		// never appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first drops items the activity or another fragment added, so only the checkmark
		// menu shows.
		menu.clear();
		inflater.inflate(R.menu.menu_checkmark, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	switch(item.getItemId())
		{
			// Confirm hands completion to the activity, so this fragment must be hosted by
			// TransferActivity or the cast throws.
			case R.id.action_confirm:
				((TransferActivity)getActivity()).tryComplete();
				return true;
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_transfer, container, false);
		fab = (FloatingActionButton)view.findViewById(R.id.transfer_fab);
        FragmentManager fm = getChildFragmentManager();
        // The child manager keeps the child across re-creation, so looking it up by tag stops a
        // second copy being added.
        Fragment fragConfirmed = fm.findFragmentByTag(ConfirmedItemFragment.class.getName());
        if(fragConfirmed == null)
        {
            fragConfirmed = new ConfirmedItemFragment();
            // Saved state is pushed into the activity's container only when the child is new,
            // before the child is added and first reads it.
            if(getArguments()!=null && getArguments().containsKey("SavedState"))
            {
                ((ConfirmedItemContainer.ConfirmedItemHolder) getActivity())
                        .getConfirmedItemsContainer()
                        .setState(getArguments().getBundle("SavedState"));
            }
            fm.beginTransaction().add(R.id.transfer_confirmeditems_container, fragConfirmed, ConfirmedItemFragment.class.getName()).commit();
        }

        emptyText = (TextView)view.findViewById(R.id.transfer_empty_text);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null argument opens the balance picker with no search text.
                addItem(null);
            }
        });
        return view;
	}
	
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(DataModelEvent event)
	{
		// Only untyped events and ConfirmedItem events refresh the list; other model types are
		// ignored.
		if(!event.hasType() || event.getType().equals(ConfirmedItemContainer.ConfirmedItem.class.toString()))
		{
			ConfirmedItemFragment fragment = (ConfirmedItemFragment) getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName());
			fragment.refreshLayout();
			// The empty text shows only when the container holds zero confirmed items.
			if(((ConfirmedItemContainer.ConfirmedItemHolder)getActivity()).getConfirmedItemsContainer().count() == 0)
			{
				emptyText.setVisibility(View.VISIBLE);
			}
			else
			{
				emptyText.setVisibility(View.GONE);
			}
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ScanEvent scan)
	{
        // When the back stack is not empty, scans are handled only if its top entry is named after
        // this class, so they are ignored while the balance picker pushed by addItem is on top.
        // With an empty back stack every scan is handled.
        int fragCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if(fragCount > 0)
        {
            String fragName = getFragmentManager().getBackStackEntryAt(fragCount - 1).getName();
            if (!fragName.equals(TransferFragment.class.toString()))
                return;
        }

        final String data = scan.getValue();
        // Missing preferences give empty strings, which are then used as the site and storeroom
        // filter values.
        final SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(this.getContext());
        final String site = prefs.getString("default_site", "");
        final String storeroom = prefs.getString("default_storeroom", "");
		new InformerAsyncTask<Void, Void, Response>(getContext())
		{
			@Override
			protected TaskResults<Response> doInBackground(InformerClient client, Void... params)
			{
				try
				{
					Response response = new Response();
					// SelectArg passes the scanned text as a bound parameter rather than building
					// it into the SQL.
					boolean itemExists = client.getCatalogDao(Item.class).queryBuilder().where().eq("itemnum", new SelectArg(data)).queryForFirst() != null;
					if(itemExists)
					{
						List<Balance> balances = client.getCatalogDao(Balance.class).queryBuilder().where().eq("itemnum", new SelectArg(data)).and().eq("siteid", site).and().eq("location", storeroom).query();
						// Non-positive balances are dropped in place, and i-- re-checks the index
						// that the next element has shifted into. Example: curBal [5, 0, 0, 3]
						// removes both zeros and leaves [5, 3], so numItems is 2.
						for(int i=0; i<balances.size(); i++)
							if(balances.get(i).curBal <= 0)
							{
								balances.remove(i);
								i--;
							}
						response.numItems = balances.size(); 
						if(response.numItems == 1)
						{
							// The item and inventory references are refreshed so their fields are
							// loaded before the main thread uses them.
							response.singleResult = balances.get(0);
							client.getCatalogDao(Item.class).refresh(response.singleResult.item);
							client.getCatalogDao(Inventory.class).refresh(response.singleResult.inventory);
						}
					}
					else
					{
						response.numItems = 0;
					}
					//check for valid bin
					List<Balance> binBalances = client.getCatalogDao(Balance.class).queryBuilder().where().eq("binnum", new SelectArg(data)).and().eq("siteid", site).and().eq("location", storeroom).query();
					// Bin rows are counted whatever their curBal, unlike the item rows above.
					response.numBins = binBalances.size(); 
					// A bin decides the result only when the item lookup found nothing. Example:
					// numItems 0 with numBins 1 selects that bin's balance, while numItems 2
					// leaves singleResult null and opens the picker instead.
					if(response.numItems == 0 && response.numBins == 1)
					{
						response.singleResult = client.getCatalogDao(Balance.class).queryBuilder().where().eq("binnum", new SelectArg(data)).and().eq("siteid", site).and().eq("location", storeroom).queryForFirst();
						client.getCatalogDao(Item.class).refresh(response.singleResult.item);
						client.getCatalogDao(Inventory.class).refresh(response.singleResult.inventory);
					}
					return (new TaskResultsBuilder<Response>()).setSuccessful(true).setOutput(response).build();
				}
				catch(SQLException e)
				{
					// A SQLException becomes a failed result, which onPostClientExecute reports
					// with a toast and a log entry.
					return (new TaskResultsBuilder<Response>()).setSuccessful(false).setException(e).build();
				}
			}
			
			@Override
			protected void onPostClientExecute(TaskResults<Response> results)
			{
				if(!results.successful() || results.getOutput() == null)
				{
					Toast.makeText(getContext(), R.string.error_occurred_while_scanning, Toast.LENGTH_LONG).show();
					Constants.INFORMER_APP_LOGGER.error("Error occurred while scanning", results.getException());
				}
				else
				{
					Response response = results.getOutput();
					// Any item or bin match counts as a hit. One picked balance goes straight to
					// the activity, and several open the picker pre-filled with the scanned text.
					if(response.numBins > 0 || response.numItems > 0)
					{
						if(response.singleResult != null)
							((SelectBalanceFragment.BalanceReceiver)getContext()).onBalanceSelected(response.singleResult);
						else
							addItem(data);
					}
					else
					{
						Toast.makeText(getContext(), R.string.scan_does_not_match_any_data, Toast.LENGTH_LONG).show();
					}
				}
				// The action button is made visible again whatever the outcome.
				fab.setVisibility(View.VISIBLE);
				super.onPostClientExecute(results);
			}
		}.execute();
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // EventBus rejects a second register call for the same subscriber, so registration is
        // checked first.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        fab.setVisibility(View.VISIBLE);
        // When data is already loaded, an untyped event is sent by hand so the list and empty text
        // are correct without waiting for the next post.
        if(((DataModelEvent.DataProvider)getActivity()).isDataReady())
        {
            onEvent(new DataModelEvent());
        }
    }

    @Override
    public void onPause()
    {
        // Pairs with the register in onResume, so no events reach this fragment while it is
        // paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

	/**
	 * Pushes SelectBalanceFragment over the transfer content, passing the scanned text as its
	 * search when there is one.
	 */
	public void addItem(String scanData)
	{
		SelectBalanceFragment frag = new SelectBalanceFragment();
		
		// Slide transitions are set only on API 21 and up, where the android.transition framework
		// exists.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
		{
			// slide transitions for the fragment change
			Slide slideTransition = new Slide();
			slideTransition.setDuration(300);
			frag.setEnterTransition(slideTransition);
			slideTransition = new Slide();
			slideTransition.setDuration(300);
			frag.setExitTransition(slideTransition);
			
	        // The transfer page is found through the activity's manager by the tag
	        // TransferFragment.class.toString(), so it gets its own exit slide.
	        Fragment pageOne = getActivity().getSupportFragmentManager().findFragmentByTag(TransferFragment.class.toString());
	        slideTransition = new Slide();
			slideTransition.setDuration(300);
	        pageOne.setExitTransition(slideTransition);
		}
		
		Bundle args = new Bundle();
		// EXTRA_SEARCH is present only for scans, and manual adds leave the bundle empty.
		if(scanData != null)
			args.putString("EXTRA_SEARCH", scanData);
		frag.setArguments(args);
		
		FragmentManager m = getActivity().getSupportFragmentManager();
		// The transaction adds rather than replaces, so the transfer page stays underneath. Its
		// back stack name is what onEvent(ScanEvent) checks to ignore scans while the picker is
		// showing.
		m.beginTransaction()
			.add(R.id.transfer_content_container,frag,SelectBalanceFragment.class.toString())
			.addToBackStack(SelectBalanceFragment.class.toString())
			.commit();
	}
}
