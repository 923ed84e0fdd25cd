/*
 * Lets the user fill in one stock in a room by picking a furniture, then a place on that
 * furniture, then an aspect of that place, from three lists that slide in and out. Each pick is
 * resolved through the database adapters reached via MainActivity.getManager() and stored on the
 * Stock object shared with the hosting SingleStockActivity. currentState records which list is
 * active, and tapping a chosen label steps back through switchMarker. Choosing a place scans the
 * room's other stocks for the same furniture and place and can open SimilarStockDialog, whose task
 * swaps the edited stock for the chosen one. The save, map and photo buttons refuse to act until
 * furniture, place and aspect are all set; they then call saveStock to copy the recipient and
 * custom values onto the stock.
 */
package org.torvevan.eBSR.fragments.single;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.SingleStockActivity;
import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Comment;
import org.torvevan.eBSR.containers.ExtraField;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.dialogs.ChoiceDialog;
import org.torvevan.eBSR.dialogs.CommentsDialog;
import org.torvevan.eBSR.sql.AspectDBAdapter;
import org.torvevan.eBSR.sql.CommentDBAdapter;
import org.torvevan.eBSR.sql.CustomValuesDBAdapter;
import org.torvevan.eBSR.sql.DefaultLibrariesDBAdapter;
import org.torvevan.eBSR.sql.ExtraFieldsDBAdapter;
import org.torvevan.eBSR.sql.ItemDBAdapter;
import org.torvevan.eBSR.sql.ItemPlacesDBAdapter;
import org.torvevan.eBSR.sql.PlaceAspectsDBAdapter;
import org.torvevan.eBSR.sql.PlaceDBAdapter;
import org.torvevan.eBSR.sql.RecipientDBAdapter;
import org.torvevan.eBSR.sql.UserDBAdapter;
import org.torvevan.eBSR.utils.FileManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no arguments of its own: the stock, the room and the other stocks in the room all come
 * from the hosting SingleStockActivity, so it must be attached to that activity before
 * onCreateView runs.
 */
public class SingleStockFragment extends Fragment
{
	/**
	 * Factory with no arguments; all state is pulled from the hosting activity in onCreateView.
	 */
	public static SingleStockFragment newInstance()
	{
		return new SingleStockFragment();
	}	
		
	/**
	 * The stock being edited, taken from SingleStockActivity in onCreateView; LoadStockAsyncTask
	 * replaces it with a similar stock the user picks.
	 */
	Stock stock;
	TextView header;
	TextView recipient;
	EditText customValue1,customValue2;
	ListView furnitureList;
	ListView problemList;
	ListView aspectList;		
	Button map;
	Button pics;
	Button addComment;
	Button save;
	Button back;	
	/**
	 * Each adapter wraps one of the lists below, which are cleared and refilled in place before
	 * notifyDataSetChanged, so those list objects must not be reassigned once the adapter exists.
	 */
	ArrayAdapter<String> furnituresAdapter;
	ArrayAdapter<String> problemsAdapter;
	ArrayAdapter<String> aspectsAdapter;
	private LinearLayout priceLayout;
	
	/* Coverage buttons */	
	Button button_client;	
	Button button_coord;
	Button button_regie;
	
	TextView stateLabel;
	TextView coverageLabel;
	TextView furnitureLabel;
	TextView problemLabel;
	TextView aspectLabel;
	TextView helpText;
	
	/*Top 3 comments*/
	Comment[] topCommentObjects = new Comment[3];
	/**
	 * Filled, together with topCommentObjects, by CommentDBAdapter.fillTopThreeComments in
	 * loadTopThreeComments.
	 */
	TextView[] topCommentTextViews = new TextView[3];
	View separatorOne, separatorTwo;
	
	/* Static labels to click and go to list */
	TextView staticFurnitureLabel;
	TextView staticProblemLabel;
	TextView staticAspectLabel;
	TextView extraField1;
	TextView extraField2;
	private TextView customValuesLabel;
	private LinearLayout customValuesLayout;	
	
	/**
	 * Width of helpText measured after layout; used as the distance that parks the three lists off
	 * screen to the right.
	 */
	private float width;	
	/**
	 * Holds NONE, FURNITURE, PROBLEM or ASPECT and starts at NONE, so the furniture list stays
	 * parked until the furniture label is tapped.
	 */
	private int currentState = NONE;
		
	/**
	 * The state codes are separate bits so a move can be packed as (from << 4) | to:
	 * NONE_TO_FURNITURE is (1 << 4) | 2 = 18, PROBLEM_TO_FURNITURE is (4 << 4) | 2 = 66,
	 * ASPECT_TO_FURNITURE is (8 << 4) | 2 = 130 and ASPECT_TO_PROBLEM is (8 << 4) | 4 = 132.
	 */
	public final static int NONE = 1;
	public final static int FURNITURE = 2;
	public final static int PROBLEM = 4;
	public final static int ASPECT = 8;
	public final static int NONE_TO_FURNITURE = 18;
	public final static int PROBLEM_TO_FURNITURE = 66;
	public final static int ASPECT_TO_FURNITURE = 130;
	public final static int ASPECT_TO_PROBLEM = 132;
	
	//Progress dialog
	ProgressDialog progress;
	
	//Comment editText	
	EditText comment;
	
	//Price
	EditText priceEntry;
	
	/**
	 * Display names backing the furniture, place and aspect lists; a click position indexes
	 * straight into them.
	 */
	ArrayList<String> furnitures = new ArrayList<String>();
	ArrayList<String> problems = new ArrayList<String>();
	ArrayList<String> aspects = new ArrayList<String>();
	ArrayList<String> recip = new ArrayList<String>();
	
	/**
	 * Static, so the flag is shared by every instance of this fragment. The dialog's validate
	 * button sets it; while it is true the next place pick skips the similar-stock dialog and
	 * clears it again.
	 */
	private static boolean similarStockAccepted;
	/**
	 * Read from the user table at the end of onCreateView and applied to priceLayout in onResume.
	 */
	private boolean showPrice = true;
	
	/**
	 * Handler called when the similar stock search thread is completed
	 * We call it to finish waiting on a long operation and dismiss our progress dialog
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		// Any message dismisses the dialog; the similar-stock search thread sends message 0 once
		// its scan is done.
		@Override
		public void handleMessage(Message msg)
		{
			progress.dismiss(); //Finished our operation, remove the dialog
		}
	};	
	
	/*
	 * UI control
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The progress dialog is built here once and reused on every place pick.
		View view = inflater.inflate(R.layout.stock_layout_tmp, container, false);
		// Initialisation
		progress = new ProgressDialog(getActivity());		
		progress.setMessage(getActivity().getResources().getString(R.string.fetch_similar_stock));
		progress.setCanceledOnTouchOutside(false);
				
		topCommentTextViews[0] = (TextView) view.findViewById(R.id.top3_comment1);		
		topCommentTextViews[1] = (TextView) view.findViewById(R.id.top3_comment2);		
		topCommentTextViews[2] = (TextView) view.findViewById(R.id.top3_comment3);
		separatorOne = view.findViewById(R.id.top_comment_separator_12);
		separatorTwo = view.findViewById(R.id.top_comment_separator_23);
		
		header = view.findViewById(R.id.stock_layout_header);
		comment = view.findViewById(R.id.stock_comment);
		priceEntry = view.findViewById(R.id.price_entry);
		back = view.findViewById(R.id.button_stock_back);
		customValuesLabel = view.findViewById(R.id.customValuesLabel);
		customValuesLayout = view.findViewById(R.id.customValuesLayout);
		stateLabel = view.findViewById(R.id.stock_state_label);
		coverageLabel = view.findViewById(R.id.stock_coverage_label);
		button_client = view.findViewById(R.id.coverageClient);
		button_coord = view.findViewById(R.id.coverageCoord);
		button_regie = view.findViewById(R.id.coverageRegie);		
		save = view.findViewById(R.id.button_stock_save);
		map = view.findViewById(R.id.button_stock_map);
		pics = view.findViewById(R.id.button_stock_manage_photos);
		addComment = view.findViewById(R.id.stock_button_comment);
		helpText = view.findViewById(R.id.help_text);
		furnitureList = view.findViewById(R.id.furniture_choice_list);
		problemList = view.findViewById(R.id.problem_choice_list);
		aspectList = view.findViewById(R.id.aspect_choice_list);
		recipient = view.findViewById(R.id.recipient_choice);
		
		furnitureLabel = view.findViewById(R.id.stock_furniture_label);		
		problemLabel = view.findViewById(R.id.stock_problem_label);
		aspectLabel = view.findViewById(R.id.stock_aspect_label);
		
		// Buttons to click in order to go back to previous list
		staticFurnitureLabel = view.findViewById(R.id.static_furniture_label);
		staticProblemLabel = view.findViewById(R.id.static_problem_label);
		staticAspectLabel = view.findViewById(R.id.static_aspect_label);
		
		// Custom values
		extraField1 = view.findViewById(R.id.extra_field_label_1);
		extraField2 = view.findViewById(R.id.extra_field_label_2);
		customValue1 = view.findViewById(R.id.custom_value_field_1);
		customValue2 = view.findViewById(R.id.custom_value_field_2);
		
		/* Price */
		priceLayout = view.findViewById(R.id.price);
		// The hosting activity holds the stock object to edit
		stock = ((SingleStockActivity) getActivity()).getStock();
		MainActivity.getManager().getRoomAdapter().open(); // open for reading
		String content = header.getText().toString();
		// With more than one floor the header becomes "<header> - <floor label> <floor>: <room
		// name>"; with one floor it becomes "<header> - <room name>".
		int floorCount = MainActivity.getManager().getRoomAdapter().getFloorCount();
		if(floorCount > 1)
		{
			content += " - " + getActivity().getString(R.string.floor) + " " + stock.getRoom().getFloor() + ": " + stock.getRoom().getName();
		}
		else
		{
			content += " - " + stock.getRoom().getName();
		}
		header.setText(content);
		
		// The state is forced back to unresolved each time the view is created, whatever the stock
		// held before.
		stock.setState(Stock.STATE_UNRESOLVED);
		
		/*
		 * New stocks to be synced have a temporary id and creation date to glue
		 * them to ones stored on the server
		 */
		if (stock.getCreationDate().isEmpty())
		{
			stock.setCreationDate(MainActivity.getManager()
					.generateStockCreationDate());
		}
		if (stock.getId().isEmpty())
		{
			stock.setId(MainActivity.getManager().generateStockId());
		}
		// Cleared so the first place pick on this screen can offer similar stocks.
		similarStockAccepted = false;
		
		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/* Furniture, place and aspect must be set to register the stock */
				if (stock.getFurniture().getType().isEmpty()
						|| stock.getPlace().getName().isEmpty()
						|| stock.getAspect().getType().isEmpty())
				{
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.stock_fill),
							Toast.LENGTH_SHORT).show();
				}
				else
				{					
					saveStock();
					// A uid of 0 means the stock has no uid yet, so the activity's hesitation id
					// is passed instead; the sync is started only after the stock has been handed
					// to the manager.
					MainActivity.getManager().createSingleStock(stock,stock.getUid() == 0 ? ((SingleStockActivity)getActivity()).getHesitationId() : stock.getUid());
					MainActivity.getManager().getSyncManager().singleStockSync((SingleStockActivity)getActivity());					
				}
			}
		});
	
		// Go to the room overview
		map.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				/* Furniture, place and aspect must be set to register the stock */
				if (stock.getFurniture().getType().isEmpty()
						|| stock.getPlace().getName().isEmpty()
						|| stock.getAspect().getType().isEmpty())
				{
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.stock_fill),
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					// saveStock runs before changeView(4) so the activity holds the latest
					// recipient and custom values when another view takes over.
					saveStock(); // Every time we change fragment, we save the
									// data
					updateContent();
					((SingleStockActivity)getActivity()).changeView(4);
				}
			}
		});
		
		/* Manage the back button */
		back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Clears the manager's generated stock id and the activity's stock before
				// finishing, so nothing edited on this screen is kept.
				MainActivity.getManager().resetStockId();
				((SingleStockActivity)getActivity()).setStock(null);
				getActivity().finish();
			}
		});
		
		pics.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				/* Furniture, place and aspect must be set to register the stock */
				if (stock.getFurniture().getType().isEmpty()
						|| stock.getPlace().getName().isEmpty()
						|| stock.getAspect().getType().isEmpty())
				{
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.stock_fill),
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Same guard and save order as the map button; only the view number passed to
					// changeView differs.
					saveStock(); // Every time we change fragment, we save the
									// data
					updateContent();
					((SingleStockActivity)getActivity()).changeView(2);
					
				}				
			}
		});		

		// Runs after layout, when helpText has a real width (before layout getWidth gives 0). Each
		// list slides right by that width and becomes GONE when its animation ends.
		helpText.post(new Runnable() {
		    @Override
		    public void run() {
				width = helpText.getWidth();
				/* Move the lists off screen to the right until they are needed */
				translationToRight(furnitureList, width, false);
				translationToRight(problemList, width,false);
				translationToRight(aspectList, width, false);
		    }
		});
		
		// Built once per view creation; the room's items are loaded lazily by generateFurniture.
		furnitures = generateFurniture(stock.getRoom());
		furnituresAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.standard_listview_text, furnitures);
		furnitureList.setAdapter(furnituresAdapter);

		furnitureList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id)
			{
				// The position indexes furnitures, which is the same list the adapter displays.
				String itemName = furnitures.get(position);
				ItemDBAdapter itemAdapter = MainActivity.getManager().getItemAdapter();
				itemAdapter.open();
				stock.setFurniture(itemAdapter.getItemObjectByName(itemName));
				itemAdapter.close();
				furnitureLabel.setText(itemName);
				furnitureLabel.setSelected(true); // For marquee effect
				problems.clear();
				// generatePlaces also appends Place objects to the chosen furniture's place list
				// and sorts both lists by name.
				problems.addAll(generatePlaces(stock.getFurniture()));		
				problemsAdapter.notifyDataSetChanged();
				problemList.setVisibility(View.VISIBLE);
				// An offset of 0 brings the list back to translationX 0, its normal on-screen
				// position.
				translationToLeft(problemList, 0, true); // Left translation, the element stays visible once translation done
				problemList.smoothScrollToPosition(0);
				currentState = PROBLEM;
			}
		});
		
		problemsAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.standard_listview_text, problems);
		problemList.setAdapter(problemsAdapter);
		
		problemList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id)
			{				
				// Shown before the search; the handler dismisses it once the worker thread sends
				// its message.
				progress.show();
				
				String placeName = problems.get(position);
				PlaceDBAdapter placeAdapter = MainActivity.getManager().getPlaceAdapter();
				Place place = placeAdapter.getPlaceObjectByName(placeName);
				
				// Copied into finals so the worker thread can compare them.
				final long placeId = place.getDbId();
				final long furnitureId = stock.getFurniture().getDbId();
				
				// Must run before generateAspects, which reads its aspects from stock.getPlace()
				// and checks the parameter only for null.
				stock.setPlace(place);
				
				problemLabel.setText(placeName);
				problemLabel.setSelected(true); //Marquee effect
				// Generate aspects for this item
				if(!aspects.isEmpty())
				{
					aspects.clear();
				}
				aspects.addAll(generateAspects(stock.getPlace()));
				aspectsAdapter.notifyDataSetChanged(); // set the new elements
														// to adapter before
														// display them
				
				// Check if some stocks are using this furniture in this place
				// Put asynchronous task on another thread				
				final ArrayList<Stock> similar = new ArrayList<Stock>();			
				final ArrayList<Stock> stockArrayList = ((SingleStockActivity)getActivity()).getStocksInRoom();
				// Collects every stock in the room whose furniture and place database ids both
				// match the new choice.
				final Thread thread = new Thread(new Runnable()
				{
					
					@Override
					public void run()
					{
						for (int i = 0; i != stockArrayList.size(); i++)
						{
							if (stockArrayList.get(i).getFurniture().getDbId() == furnitureId
									&& stockArrayList.get(i).getPlace()
											.getDbId() == placeId)
							{
								similar.add(stockArrayList.get(i));
							}
						}
						handler.sendEmptyMessage(0);						
					}
				});			
				thread.start();
				
				try
				{
					// join makes this click handler wait for the scan to finish, so similar is
					// complete before its size is checked below.
					thread.join();
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				
				// The dialog opens only when matches exist and the user has not already accepted.
				// An earlier acceptance is consumed here, so the pick after it checks again.
				if (similar.size() > 0 && !similarStockAccepted)
				{
					new SimilarStockDialog((SingleStockActivity) getActivity(),similar).show();
				}
				else
				{
					if (similarStockAccepted)
					{
						similarStockAccepted = false;
					}
				}
				
				// The aspect list slides back to position 0 and the place list is only made
				// INVISIBLE; its translation stays at 0, which ASPECT_TO_PROBLEM relies on.
				aspectList.setVisibility(View.VISIBLE);
				translationToLeft(aspectList, 0, true); // Left translation, the element stays visible once translation done
				problemList.setVisibility(View.INVISIBLE);
				aspectList.smoothScrollToPosition(0);
				currentState = ASPECT;					
			}
		});
		
		aspectsAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.standard_listview_text, aspects);
		aspectList.setAdapter(aspectsAdapter);
		
		aspectList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				
				// The name is the displayed text, which generateAspects may have capitalised.
				String aspectName = aspects.get(position);
				AspectDBAdapter aspectAdapter = MainActivity.getManager().getAspectAdapter();
				aspectAdapter.open();
				Aspect selectedAspect = aspectAdapter.getAspectObjectByName(aspectName);
				stock.setAspect(selectedAspect);
				aspectAdapter.close();
				
				aspectLabel.setText(aspectName);
				aspectLabel.setSelected(true); //Marquee effect
				
				/* If a default value is defined for the recipient plus price update it */
				setDefaultPriceRecipient();
				updateContent(); //Update to set the price and recipient updated in the graphic interface								
			}
		});		
		
		/*
		 * Transform the state labels into a button to go up in graph
		 */
		furnitureLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// << binds tighter than |, so this is (currentState << 4) | FURNITURE. Codes with
				// no case in switchMarker, such as FURNITURE to FURNITURE (34), do nothing except
				// reset similarStockAccepted.
				int action = currentState << 4 | FURNITURE;
				switchMarker(action);
			}

		});
		
		staticFurnitureLabel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Same encoding as the furniture label, so both labels behave alike.
				int action = currentState << 4 | FURNITURE;
				switchMarker(action);
			}
		});
		
		problemLabel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Only ASPECT_TO_PROBLEM (132) has a case; from PROBLEM this gives (4 << 4) | 4 =
				// 68, which switchMarker ignores apart from clearing the flag.
				int action = currentState << 4 | PROBLEM;
				switchMarker(action);
			}
		});
		
		staticProblemLabel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				int action = currentState << 4 | PROBLEM;
				switchMarker(action);
			}
		});
		
		// Recipient choice pop up menu
		recipient.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The list is reread from the database on each tap; ChoiceDialog gets the
				// recipient label and the stock so it can show the choice.
				ArrayList<String> recipients = generateRecipients();
				
				ChoiceDialog cd = new ChoiceDialog(getActivity(), recipients,
						getResources().getString(R.string.stock_recipient_choice), recipient, null, stock);
				cd.show();			
			}
		});
		
		// Comment
		addComment.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The dialog edits the comment field; the top three comments are reloaded only
				// once it is dismissed.
				CommentsDialog cd = new CommentsDialog(getActivity(), comment);
				cd.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di)
					{
						loadTopThreeComments();						
					}				
				});
				cd.show();
			}
		});

		// Fills the labels from values the stock may already carry, such as when an existing stock
		// is opened.
		updateContent();
		
		UserDBAdapter userAdapter = MainActivity.getManager().getUserAdapter();
		userAdapter.open();
		// Stored here and applied in onResume, which runs after onCreateView.
		showPrice = userAdapter.shouldShowPrice(MainActivity.getManager().getUsername());
		userAdapter.close();
		
		handleCustom();		
		
		return view;
	}
	
	/**
	 * Shows at most two extra fields. The first and second rows of getAllExtraFields go to field 1
	 * and field 2, the same row order saveStock uses. The name column holds a JSON object keyed by
	 * locale. If the key is missing the label reads "error getting name"; if parsing fails it
	 * keeps "JSON error".
	 */
	public void handleCustom()
	{
		ExtraFieldsDBAdapter extraFieldsAdapter = MainActivity.getManager().getExtraFieldsAdapter();
		CustomValuesDBAdapter customValues = MainActivity.getManager().getCustomValuesAdapter();
		extraFieldsAdapter.open();
		customValues.open();
		Cursor c,d; //Cursors to get extra fields from data base
		
		//Show custom values   	
		//Two fields maximum can be displayed in a room
		if(extraFieldsAdapter.getExtraFieldsCount() > 0)
		{
			if(extraFieldsAdapter.getExtraFieldsCount() >= 1) //At least 1
			{
				c = extraFieldsAdapter.getAllExtraFields();
				if(c != null && c.getCount() > 0) //Ensure that the cursor is not null and not empty
				{
					c.moveToFirst();
					String name = "JSON error";
					try {
						name = new JSONObject(c.getString(c.getColumnIndex("name"))).optString(MainActivity.getManager().getLocale(), "error getting name");
					} catch (JSONException e) 
					{
					}
					 
					int notPrimary = c.getInt(c.getColumnIndex("is_primary"));
					if(notPrimary == 1) // a stored is_primary of 1 marks a field that is not primary: it is hidden
					{
						customValue1.setVisibility(View.INVISIBLE);
						extraField1.setVisibility(View.INVISIBLE);
					}
					extraField1.setText(name + " : ");
					// The stored value comes from the stock's extra-field list by position, so
					// index 0 belongs to the first database row.
					if(stock.getExtraFields().size() >= 1)
					{
						@SuppressWarnings("unchecked")
						Pair<ExtraField, String> pair1 = (Pair<ExtraField, String>) stock.getExtraFields().get(0);
						customValue1.setText(pair1.second);
					}
				}
				if(c != null)
					c.close();
			}
			if(extraFieldsAdapter.getExtraFieldsCount() > 1) //If there are 2 extra fields
			{
				d = extraFieldsAdapter.getAllExtraFields();
				if(d != null && d.getCount() > 0) //Ensure that the cursor is not null and not empty
				{
					d.moveToFirst();
					// The outer count check guarantees at least two rows, so a second row exists
					// here.
					d.moveToNext(); //Get second element
					String name = "JSON error";
					try {
						name = new JSONObject(d.getString(d.getColumnIndex("name"))).optString(MainActivity.getManager().getLocale(), "error getting name");
					} catch (JSONException e1)
					{
					}
					int notPrimary = d.getInt(d.getColumnIndex("is_primary"));
					if(notPrimary == 1) // a stored is_primary of 1 marks a field that is not primary: it is hidden
					{
						customValue2.setVisibility(View.INVISIBLE);
						extraField2.setVisibility(View.INVISIBLE);
					}
					extraField2.setText(name + " : ");
					if(stock.getExtraFields().size() >= 2)
					{
						@SuppressWarnings("unchecked")
						Pair<ExtraField, String> pair2 = (Pair<ExtraField, String>) stock.getExtraFields().get(1);
						customValue2.setText(pair2.second);
					}
				}
				if(d != null)
					d.close();
			}
			else
			{
				// Exactly one extra field: only the second pair of views is hidden.
				extraField2.setVisibility(View.INVISIBLE);
				customValue2.setVisibility(View.INVISIBLE);
			}
		}
		else /* No extra field */
		{
			// INVISIBLE hides the section but keeps its space; focus is removed so the hidden
			// inputs cannot be typed into.
			customValuesLayout.setVisibility(View.INVISIBLE);
			customValuesLabel.setVisibility(View.INVISIBLE);
			
			customValue1.setFocusable(false);
			customValue2.setFocusable(false);
		}

		customValues.close();
		extraFieldsAdapter.close();
	}
	
	/**
	 * Comments are reloaded on every resume, so the list is current again when the user returns
	 * from other views.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		loadTopThreeComments(); //Load the 3 last comments
		priceLayout.setVisibility(showPrice ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The flag is cleared for every action, including codes with no case. Each case clears the
	 * stock's choices below the target level, so the save, map and photo guards refuse until they
	 * are picked again.
	 */
	private void switchMarker(int action)
	{
		similarStockAccepted = false;
		switch (action)
		{
			case PROBLEM_TO_FURNITURE:
				stock.setPlace(new Place());
				problemLabel.setText("");
				// The list slides right by its own width and becomes GONE once the animation ends.
				translationToRight(problemList, problemList.getWidth(), false); // We hide the problemList
								
				currentState = FURNITURE;				
				furnitureLabel.setText("");
				furnitureList.setVisibility(View.VISIBLE);
				furnitureList.smoothScrollToPosition(0);
								
				break;
				
			// Both aspect and place are cleared, because both depend on the furniture being
			// replaced.
			case ASPECT_TO_FURNITURE:
				stock.setAspect(new Aspect());
				stock.setPlace(new Place());
				aspectLabel.setText("");
				translationToRight(aspectList, aspectList.getWidth(), false);// We hide the aspectList
				
				translationToRight(problemList, problemList.getWidth(), false); // We hide the problemList
				problemLabel.setText("");
				currentState = FURNITURE;				
				furnitureLabel.setText("");
				furnitureList.setVisibility(View.VISIBLE);
				furnitureList.smoothScrollToPosition(0);
								
				break;
			
			// The furniture list was parked off screen by the post runnable; an offset of 0 slides
			// it back in.
			case NONE_TO_FURNITURE:
				currentState = FURNITURE;
				furnitureLabel.setText("");
				translationToLeft(furnitureList, 0, true); // Left translation, the element stays visible once translation done
				furnitureList.setVisibility(View.VISIBLE);
				furnitureList.smoothScrollToPosition(0);
				
				break;
				
			// Only the aspect is cleared. The place list still holds the places for the current
			// furniture and sits at translation 0, so making it visible again is enough.
			case ASPECT_TO_PROBLEM:
				stock.setAspect(new Aspect());
				translationToRight(aspectList, aspectList.getWidth(), false); // We hide the aspectList
				aspectLabel.setText("");
				currentState = PROBLEM;				
				problemLabel.setText("");
				problemList.setVisibility(View.VISIBLE);
				problemList.smoothScrollToPosition(0);
				break;
		}
	}
	
	/**
	 * Moves the view to translationX -baseOffset; with 0 it returns to its normal spot. At the end
	 * of the animation the view is VISIBLE or GONE, depending on visible.
	 */
	@SuppressLint("NewApi")
	private void translationToLeft(final View view, float baseOffset, final boolean visible)
	{
		view.animate().translationX(baseOffset * -1).setListener(
				new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);
						view.setVisibility(visible ? View.VISIBLE
								: View.GONE);
					}
				});
	}
	
	/**
	 * Moves the view right by baseOffset. With a width of 1080, for example, the view shifts 1080
	 * pixels and ends GONE when visible is false.
	 */
	@SuppressLint("NewApi")
	private void translationToRight(final View view, float baseOffset, final boolean visible)
	{
		view.animate().translationX(baseOffset)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);
						view.setVisibility(visible ? View.VISIBLE
								: View.GONE);
					}
				});
	}
	
	/**
	 * Looks up the default row for the furniture, place and aspect uids. When one exists, the
	 * price is always overwritten, and the recipient is replaced only when the row holds a nonzero
	 * recipient id.
	 */
	private void setDefaultPriceRecipient()
	{
		DefaultLibrariesDBAdapter libAdapter = MainActivity.getManager().getDefaultLibrariesAdapter();
		libAdapter.open();
		Cursor c = libAdapter.searchCouple(stock.getFurniture().getUid(), stock.getPlace().getUid(), stock.getAspect().getUid());
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				Log.d("DLBA", "Got a couple");
				long recipientUid;
				
				//Set the default recipient
				//Important: the cursor is not closed there
				recipientUid = c.getLong(c.getColumnIndex("recipient_id"));
				RecipientDBAdapter recipientAdapter = MainActivity.getManager().getRecipientAdapter();
				recipientAdapter.open();
				// A recipient id of 0 leaves whatever recipient the stock already has.
				if(recipientUid != 0) //Do not set it to none
					stock.setRecipient(recipientAdapter.getRecipientObjectByUid(recipientUid));
				
				//Replace the price by the default one
				stock.setPrice(c.getLong(c.getColumnIndex("price")));
				recipientAdapter.close();
			}
			c.close();
		}
		libAdapter.close();
	}
	
	/**
	 * List of furnitures in the room
	 * Return an Arraylist<String> of all furnitures in a room.
	 * 
	 * @param room
	 * @return An ArrayList<String> containing all furnitures contained in one
	 *         room
	 */
	public ArrayList<String> generateFurniture(Room room)
	{
		// Fill the room with its items if its list is still empty
		if (room.getItemList().isEmpty())
		{
			MainActivity.getManager().fillRoomWithItems(room);
		}
		// One entry per item type, in the room's item order; the furniture click listener relies
		// on this order.
		ArrayList<String> furnis = new ArrayList<String>();
		for (Item item : room.getItemList())
		{
			furnis.add(item.getType());
		}
		return furnis;
	}
	
	/**
	 * List of possible places for an item
	 * 
	 * @param currentItem
	 * @return ArrayList containing all possible places for an item
	 */
	public ArrayList<String> generatePlaces(Item currentItem)
	{
		// Ids come from currentItem, but the Place objects are appended to stock.getFurniture()'s
		// list; the only caller passes stock.getFurniture(), so both are the same item.
		ArrayList<String> place = new ArrayList<String>();
		
		PlaceDBAdapter placeAdapter = MainActivity.getManager().getPlaceAdapter();
		ItemPlacesDBAdapter itemPlaceAdapter = MainActivity.getManager().getItemPlaceAdapter();
		
		placeAdapter.open();
		itemPlaceAdapter.open();
		
		// The item-to-place table gives place ids; each id is resolved to a place row, whose "id"
		// column is then turned into a Place object.
		Cursor c = itemPlaceAdapter.getPlaceByItemId(currentItem.getDbId());
		Cursor p = null;
		
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					long currentId = c.getLong(c.getColumnIndex("place_id"));
					p = placeAdapter.getPlaceByDbId(currentId);
					if(p != null)
					{
						if(p.getCount() > 0)
						{
							long placeMappedId = p.getLong(p.getColumnIndex("id"));
							Place placeMapped = placeAdapter.getPlaceObjectByDbId(placeMappedId);
							stock.getFurniture().getPlaceList().add(placeMapped); //Fill the place list
							place.add(placeMapped.getName());
						}
					}
					p.close();
					c.moveToNext();
				}
			}
		}
		c.close();
		
		itemPlaceAdapter.close();
		placeAdapter.close();
		
		/* Sort these list */
		Collections.sort(stock.getFurniture().getPlaceList(), new Comparator<Place>()
		{
			@Override
			public int compare(Place lhs, Place rhs)
			{
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		
		// Both lists are sorted with String.compareTo, which is case-sensitive: "Zinc" sorts
		// before "apple" because uppercase letters have lower code points.
		Collections.sort(place);	
			
		return place;
	}
	
	/**
	 * List of possible aspects depending on the furniture and place
	 * 
	 * @return ArrayList<String> containing all aspects
	 */
	public ArrayList<String> generateAspects(Place place)
	{
		// Three outcomes. A place that already has aspects reuses them. A place with a database id
		// above 0 loads its aspects from the place-aspect table. Anything else gets a single
		// prompt entry.
		ArrayList<String> asp = new ArrayList<String>();
		
		if(!stock.getPlace().getAspectList().isEmpty()) //If the list was already completed
		{
			// Names from the cached list are added as stored, without the capitalisation the
			// database branch applies.
			for (Aspect aspect: stock.getPlace().getAspectList())
			{
				asp.add(aspect.getType());
			}
		}
		else if(stock.getPlace().getDbId() > 0 && place != null)
		{
			AspectDBAdapter aspectAdapter = MainActivity.getManager().getAspectAdapter();
			PlaceAspectsDBAdapter placeAspectAdapter = MainActivity.getManager().getPlaceAspectAdapter();
			aspectAdapter.open();
			placeAspectAdapter.open();

			Cursor c = placeAspectAdapter.getAspectByPlaceId(stock.getPlace().getDbId());
			Cursor n = null;
			
			if(c != null)
			{
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					while(!c.isAfterLast())
					{
						long currentId = c.getLong(c.getColumnIndex("aspect_id"));
						n = aspectAdapter.getAspectByDbId(currentId);
						if(n != null)
						{
							if(n.getCount() > 0)
							{
								long aspectMappedId = n.getLong(n.getColumnIndex("id"));
								Aspect aspectMapped = aspectAdapter.getAspectObjectByDbId(aspectMappedId);
								// Filling the place's aspect list here makes later calls for the
								// same place take the cached branch instead of querying again.
								stock.getPlace().getAspectList().add(aspectMapped); //Fill the aspect list
								
								String firstLetterName = aspectMapped.getType();
								// Only names whose first character is not already uppercase go
								// through DataManager.upperCaseFirstLetter.
								if(!Character.isUpperCase(firstLetterName.charAt(0)))
								{
									firstLetterName = DataManager.upperCaseFirstLetter(firstLetterName);
								}
								asp.add(firstLetterName); //Place the aspect name in first letter to upper case
							}
						}
						n.close();
						c.moveToNext();
					}
				}
			}
			c.close();
			placeAspectAdapter.close();
			aspectAdapter.close();
			
			/* Sort this list */
			Collections.sort(stock.getPlace().getAspectList(), new Comparator<Aspect>()
			{
				@Override
				public int compare(Aspect lhs, Aspect rhs)
				{
					return lhs.getType().compareTo(rhs.getType());
				}
			});
		}
		else
		{
			asp.add(getResources().getString(R.string.stock_aspect_choice));
		}
		// The display list is sorted by name, while the place's Aspect list was sorted separately
		// by type.
		Collections.sort(asp);
		return asp;
	}

	
	/** 
	 * Get people who can deal with a reclamation ie recipients, by name from database
	 * 
	 * @return An ArrayList<String> containing all recipients
	 */
	public ArrayList<String> generateRecipients()
	{
		// With no recipients the list holds only the prompt string; saveStock ignores that string
		// when reading the label.
		ArrayList<String> as = new ArrayList<String>();
		RecipientDBAdapter recipientAdapter = MainActivity.getManager().getRecipientAdapter();

		recipientAdapter.open();
		
		Cursor c = recipientAdapter.getAllRecipients();
		
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				as.add(c.getString(c.getColumnIndex("name")));
				c.moveToNext();
			}
		}
		else
			as.add(getResources().getString(R.string.stock_recipient_choice));
			
		c.close();
		recipientAdapter.close();
	
		Collections.sort(as);
		return as;
	}
	
	// Save new stocks and items
	public void saveStock()
	{
		// Every save forces the unresolved state and Stock.REGIE coverage.
		this.stock.setState(Stock.STATE_UNRESOLVED);
		this.stock.setCoverage(Stock.REGIE);
				
		/* If the user select a recipient, get it*/
		if(!recipient.getText().toString().isEmpty() && !recipient.getText().toString().contentEquals(MainActivity.getManager().getAct().getResources().getString(R.string.stock_recipient_choice)))
		{
			// Reached only when the label is neither empty nor the prompt. The label is then
			// rewritten with the resolved recipient's type.
			String recipientStr = recipient.getText().toString();
			RecipientDBAdapter recipientAdapter = MainActivity.getManager().getRecipientAdapter();
			recipientAdapter.open();
			this.stock.setRecipient(recipientAdapter.getRecipientObjectByName(recipientStr));
			recipientAdapter.close();
			
			recipient.setText(this.stock.getRecipient().getType());
		}
	
		// The first custom value replaces index 0 of the stock's extra fields, or is appended when
		// the list is empty.
		if(!customValue1.getText().toString().isEmpty()) //Is the custom value field not empty?
		{			
			// Each extra field is stored with its value in a Pair, in database order
			ExtraFieldsDBAdapter extraFieldsAdapter = MainActivity.getManager().getExtraFieldsAdapter();
			extraFieldsAdapter.open();
			Cursor c = extraFieldsAdapter.getAllExtraFields(); //Get the extra fields 0
			if(c != null && c.getCount() > 0) //if the cursor is not null and not empty
			{
				c.moveToFirst();
				String name = "JSON error";
				try {
					name = new JSONObject(c.getString(c.getColumnIndex("name"))).optString(MainActivity.getManager().getLocale(), "error getting name");
				} catch (JSONException e) 
				{
				} 
				ExtraField field = new ExtraField();
				field.setUid(c.getLong(c.getColumnIndex("uid")));
				field.setName(name);
				// A stored is_primary of 0 becomes isPrimary true, matching handleCustom, where 1
				// hides the field.
				field.setIsPrimary(c.getInt(c.getColumnIndex("is_primary")) == 0 ? true : false);
				
				@SuppressWarnings("rawtypes")
				Pair pair = new Pair<ExtraField, String>(field, customValue1.getText().toString());
				if(stock.getExtraFields().size() > 0)
				{
					stock.getExtraFields().set(0, pair);
				}
				else
				{
					stock.getExtraFields().add(pair);
				}
			}
			if(c != null)
				c.close();
			extraFieldsAdapter.close();
		}
	
		// The second custom value replaces index 1 when the list already has two entries;
		// otherwise it is appended.
		if(!customValue2.getText().toString().isEmpty())
		{
			// Each extra field is stored with its value in a Pair, in database order
			ExtraFieldsDBAdapter extraFieldsAdapter = MainActivity.getManager().getExtraFieldsAdapter();
			extraFieldsAdapter.open();
			Cursor c = extraFieldsAdapter.getAllExtraFields();
			if(c != null && c.getCount() > 0) //if the cursor is not null and not empty
			{
				c.moveToFirst();
				// Steps to the second row, matching the second field shown by handleCustom.
				c.moveToNext(); //Get second element
				String name = "JSON error";
				try {
					name = new JSONObject(c.getString(c.getColumnIndex("name"))).optString(MainActivity.getManager().getLocale(), "error getting name");
				} catch (JSONException e) 
				{
				} 
				ExtraField field = new ExtraField();
				field.setUid(c.getLong(c.getColumnIndex("uid")));
				field.setName(name);
				field.setIsPrimary(c.getInt(c.getColumnIndex("is_primary")) == 0 ? true : false);
				
			
				@SuppressWarnings("rawtypes")
				Pair pair = new Pair<ExtraField, String>(field, customValue2.getText().toString());
				if(stock.getExtraFields().size()> 1)
				{
					stock.getExtraFields().set(1, pair);
				}
				else
				{
					stock.getExtraFields().add(pair);
				}
			}
			if(c != null)
				c.close();
			extraFieldsAdapter.close();
		}
		
		((SingleStockActivity)getActivity()).setStock(stock);
	}

	public void updateContent()
	{	
		// A label is overwritten only when the stock has a non-empty value, so empty fields keep
		// whatever text the label already shows.
		if (!stock.getFurniture().getType().isEmpty())
			furnitureLabel.setText(stock.getFurniture().getType());
		if (!stock.getPlace().getName().isEmpty())
			problemLabel.setText(stock.getPlace().getName());
		if (!stock.getAspect().getType().isEmpty())
		{
			String actualAspectName = stock.getAspect().getType();
			String labelToCompare = actualAspectName;		
			// Capitalised the same way as generateAspects, so the label matches the list entry.
			if(!Character.isUpperCase(actualAspectName.charAt(0)))
			{
				labelToCompare = DataManager.upperCaseFirstLetter(actualAspectName);
			}
			aspectLabel.setText(labelToCompare);
		}
		if (!stock.getRecipient().getType().isEmpty())
			recipient.setText(stock.getRecipient().getType());
		
		//Update custom values
		if(stock.getExtraFields().size() > 0)
		{
			if(stock.getExtraFields().size() >= 1)
			{
				if(stock.getExtraFields().get(0) != null)
				{
					@SuppressWarnings("unchecked")
					Pair<ExtraField, String> pair1 = (Pair<ExtraField, String>) stock.getExtraFields().get(0);
					customValue1.setText(pair1.second);
					// The label shows the name kept in the Pair, without the " : " suffix that
					// handleCustom adds.
					extraField1.setText(pair1.first.getName());
				}
			}
			if(stock.getExtraFields().size() > 1)
			{
				if(stock.getExtraFields().get(1) != null)
				{
					@SuppressWarnings("unchecked")
					Pair<ExtraField, String> pair2 = (Pair<ExtraField, String>) stock.getExtraFields().get(1);
					customValue2.setText(pair2.second);
					extraField2.setText(pair2.first.getName());	
				}
			}
		}
		
		int nbMarkers = stock.getPins().getPositions().size();
		map.setText(String.valueOf(nbMarkers)); // show the number of markers on the map button
		int nbPics = stock.getPictures().size();
		// The photo button shows the number of pictures attached to the stock.
		pics.setText(String.valueOf(nbPics));
		
		/* Set the last price to text view */
		priceEntry.setText(String.valueOf(stock.getPrice()));
	}
	
	private void loadTopThreeComments()
	{
		Log.d("TOP3", "Load top 3 comments");
		CommentDBAdapter commentAdapter = MainActivity.getManager().getCommentAdapter();
		commentAdapter.open();
				
		// Everything is hidden and the array cleared first, so with fewer than three comments the
		// unused views and separators stay hidden after the adapter fills the rest.
		topCommentTextViews[0].setVisibility(View.GONE);
		topCommentTextViews[1].setVisibility(View.GONE);
		topCommentTextViews[2].setVisibility(View.GONE);
		separatorOne.setVisibility(View.GONE);
		separatorTwo.setVisibility(View.GONE);
		
		Arrays.fill(topCommentObjects, null); //Clean the array
		
		commentAdapter.fillTopThreeComments(topCommentObjects, topCommentTextViews, separatorOne, separatorTwo, comment);
		
		commentAdapter.close();
	}
	
	/**
	 * Dialog that displays similar stocks. Allows the user to load one stock
	 *
	 */
	public class SimilarStockDialog extends Dialog
	{		
		/**
		 * The activity the dialog was opened from; it also serves as the context for the row
		 * adapter.
		 */
		public SingleStockActivity c;
		public Button valid;
		public ArrayList<Stock> stockList;
		/**
		 * Kept so LoadStockAsyncTask can close the dialog, since inside the task "this" refers to
		 * the task.
		 */
		public SimilarStockDialog me = this;
		
		public SimilarStockDialog(SingleStockActivity activity, ArrayList<Stock> stocks)
		{
			super(activity);
			this.c = activity;
			this.stockList = stocks;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.similar_stock_dialog);
			// The dialog closes only through the validate button or by loading a stock.
			setCanceledOnTouchOutside(false); //Display the dialog until the user validate the choice
			setCancelable(false);
			valid = findViewById(R.id.similar_valid);
			
			ListView lv = findViewById(R.id.similar_list);
			lv.setAdapter(new SimilarStockAdapter(c, stockList));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// The tapped position indexes stockList, which the task reads in
					// doInBackground.
					LoadStockAsyncTask task = new LoadStockAsyncTask();
					task.execute(position);
				}
			});
			
			valid.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					// Keeps the current stock and sets the static flag, so the next place pick
					// skips the dialog once.
					similarStockAccepted = true;
					dismiss();					
				}
			});	
		}
		
		@Override
		public void show()
		{
			super.show();
			// Applied after super.show, once the content view is set, to make the dialog full
			// width and wrap its height.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}		
		
		public class LoadStockAsyncTask extends AsyncTask<Integer,Void,Void>
		{
			/**
			 * Created with the fragment's activity when the task is constructed, before
			 * onPreExecute shows it.
			 */
			final ProgressDialog ringProgressDialog = new ProgressDialog(getActivity());
					  	   
		  	@Override
			protected void onPreExecute()
		  	{
				super.onPreExecute();
				ringProgressDialog.setCancelable(true);
				ringProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  	   	    ringProgressDialog.setMessage(getActivity().getResources().getString(R.string.load));
	  	   	    ringProgressDialog.setIndeterminate(true);
	  	   	    ringProgressDialog.show();											  	   	    
			}

			@Override
			protected Void doInBackground(Integer... params)
			{
				// The fragment's stock field now points at the chosen stock, which replaces the
				// one being edited.
				stock = stockList.get(params[0]);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				// The furniture and place labels are dimmed to 0.3 and made unclickable, so
				// switchMarker cannot be reached to change the loaded stock's furniture or place.
				furnitureList.setVisibility(View.GONE);
				furnitureLabel.setText(stock.getFurniture().getType());
				furnitureLabel.setClickable(false);
				furnitureLabel.setAlpha((float) 0.3);
				furnitureLabel.setSelected(true);
				staticFurnitureLabel.setClickable(false);
				staticFurnitureLabel.setAlpha((float) 0.3);
				staticFurnitureLabel.setSelected(true);
				
				problemLabel.setText(stock.getPlace().getName());
				problemLabel.setClickable(false);
				problemLabel.setAlpha((float) 0.3);
				problemLabel.setSelected(true);
				staticProblemLabel.setClickable(false);
				staticProblemLabel.setAlpha((float) 0.3);
				staticProblemLabel.setSelected(true);
				
				if(!aspects.isEmpty())
				{
					aspects.clear();				
				}				
				
				// Aspects are regenerated for the loaded stock's place, so the list offers that
				// place's aspects.
				aspects.addAll(generateAspects(stock.getPlace()));
				aspectsAdapter.notifyDataSetChanged(); //Update the list with place
				aspectList.smoothScrollToPosition(aspects.indexOf(stock.getAspect().getType()));
				aspectList.setVisibility(View.VISIBLE);				
				// The state becomes ASPECT so the aspect list is the active one, and updateContent
				// then shows the loaded price, recipient and custom values.
				currentState = ASPECT;				
				updateContent(); //Update to set the price and recipient updated in the graphic interface
				ringProgressDialog.dismiss();
				// Closes the similar-stock dialog through the saved reference.
				me.dismiss();
			}	  	   		
		}
		
		public class SimilarStockAdapter extends ArrayAdapter<Stock>
		{
			private final ArrayList<Stock> stocks;
			LayoutInflater inflater;
			
			public SimilarStockAdapter(Context context, ArrayList<Stock> stocks)
			{
				// The resource id -1 is never used, because getView inflates every row itself.
				super(context, -1, stocks);
				this.stocks = stocks;
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View rowView = convertView;
				// Recycled rows are reused; a new row is inflated only when none is given.
				if (rowView == null)
				{
					rowView = inflater.inflate(R.layout.similar_stock_row, null);
				}
				
				TextView code = rowView.findViewById(R.id.similar_row_reference);
				code.setText(stocks.get(position).getId());
				
				TextView aspect = rowView.findViewById(R.id.similar_row_aspect);
				String actualAspectName = stocks.get(position).getAspect().getType();
				String labelToCompare = actualAspectName;
				if (!Character.isUpperCase(actualAspectName.charAt(0))) {
					labelToCompare = DataManager
							.upperCaseFirstLetter(actualAspectName);
				}
				aspect.setText(labelToCompare);
				
				TextView comments = rowView.findViewById(R.id.similar_row_comment);
				comments.setText(stocks.get(position).getComment());
				
				ImageView pictures = rowView.findViewById(R.id.similar_row_pic);
				// Only the first picture path is decoded, then resized through
				// FileManager.getResizedBitmap to 96 by 120. File errors are only printed, and the
				// row is still returned.
				if(stocks.get(position).getPictures().size() > 0)
				{
					FileInputStream fis;
					try
					{
						fis = new FileInputStream((String) stocks.get(position).getPictures().get(0));										
						BufferedInputStream bis = new BufferedInputStream(fis);					
						Bitmap b = BitmapFactory.decodeStream(bis);
						bis.close();
						b = FileManager.getResizedBitmap(b, 96, 120);
						pictures.setImageBitmap(b);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				return rowView;
			}
		}		
	}
}
