/*
 * Edits one stock entry of the current room through a three-step cascade: pick a furniture item,
 * then a place for that item, then an aspect of that place, each from a list that slides in. The
 * stock is taken from the shared manager's current inventory in onCreateView and written back
 * there at once. The list click handlers fill it in, setDefaultPriceRecipient applies a stored
 * default price and recipient for the chosen triple, and saveStock copies the form fields into it.
 * save and the map and pics buttons then either insert the stock into the database and the room's
 * list or replace it there, and switch the activity's view. When a place is picked, existing
 * stocks with the same furniture and place are offered in SimilarStockDialog, whose rows can load
 * one of them instead.
 */
package org.torvevan.eBSR.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Comment;
import org.torvevan.eBSR.containers.ExtraField;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.dialogs.ChoiceDialog;
import org.torvevan.eBSR.dialogs.CommentsDialog;
import org.torvevan.eBSR.dialogs.StockDialog;
import org.torvevan.eBSR.sql.AspectDBAdapter;
import org.torvevan.eBSR.sql.CommentDBAdapter;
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

public class StockFragment extends Fragment
{
	TextView			header;
	EditText			comment;
	Button				back;
	Button				button_regie;
	Button				button_coord;
	Button				button_client;
	Button				button_solved;
	Button				button_unsolved;
	Button				save;
	Button				map;
	Button				pics;
	Button				addComment;
	TextView			helpText;
	Animation			anim;

	/**
	 * Slots for the top three comments, filled by the comment adapter in loadTopThreeComments; the
	 * objects are nulled before each fill so stale entries never survive a reload.
	 */
	TextView[]			topCommentTextViews	= new TextView[3];
	Comment[]			topCommentObjects	= new Comment[3];
	View				separatorOne;
	View				separatorTwo;

	/**
	 * Width of helpText, read only after layout in the post runnable of onCreateView and used as
	 * the distance that pushes the lists off screen to the right.
	 */
	private float		width;

	/**
	 * One of NONE, FURNITURE, PROBLEM or ASPECT; starts at NONE. The label click handlers shift it
	 * left four bits and OR in their own target to build the transition code handled by
	 * switchMarker.
	 */
	private int			currentState		= 1;
	/**
	 * Each state is a distinct value below 16, so (previous << 4) | target packs both into one int
	 * without overlap.
	 */
	public static final int	NONE			= 1;
	public static final int	FURNITURE		= 2;
	public static final int	PROBLEM			= 4;
	public static final int	ASPECT			= 8;
	// transition codes: (previous state << 4) | target
	public static final int	NONE_TO_FURNITURE = (NONE << 4) | FURNITURE;
	/**
	 * (4 << 4) | 2 = 64 | 2 = 66, produced when the furniture label is clicked while a place is
	 * being chosen.
	 */
	public static final int	PROBLEM_TO_FURNITURE = (PROBLEM << 4) | FURNITURE;
	public static final int	ASPECT_TO_FURNITURE = (ASPECT << 4) | FURNITURE;
	/**
	 * (8 << 4) | 4 = 128 | 4 = 132, produced when the problem label is clicked while an aspect is
	 * being chosen.
	 */
	public static final int	ASPECT_TO_PROBLEM = (ASPECT << 4) | PROBLEM;

	ListView			furnitureList;
	ListView			problemList;
	ListView			aspectList;
	TextView			recipient;

	TextView			furnitureLabel;
	TextView			problemLabel;
	TextView			aspectLabel;
	TextView			staticFurnitureLabel;
	TextView			staticProblemLabel;
	TextView			staticAspectLabel;
	TextView			extraField1Tv, extraField2Tv;
	
	/**
	 * The adapters keep references to the three lists below, so the cascade refills them in place
	 * with clear and addAll followed by notifyDataSetChanged.
	 */
	ArrayAdapter<String>	furnituresAdapter;
	ArrayAdapter<String>	problemsAdapter;
	ArrayAdapter<String>	aspectsAdapter;

	EditText			priceEntry;
	private LinearLayout priceLayout;
	private TextView	customValuesLabel;
	private LinearLayout customValuesLayout;
	EditText			customValue1, customValue2;
	String				extraField1, extraField2;
	/**
	 * Static, so it outlives this instance. It decides between inserting and updating in save and
	 * the map and pics buttons; save sets it back to false.
	 */
	public static boolean		isNew = false;
	/**
	 * Mirrors the solved and unsolved buttons. saveStock writes the stock state from this flag,
	 * not from the stock, so each button updates both.
	 */
	public static boolean 		isResolved = false;
	/**
	 * Set by the similar-stock dialog's confirm button. The next place pick then skips the dialog
	 * once and clears the flag; switchMarker also clears it.
	 */
	public static boolean 		isSkipped = false;

	Stock				stock;

	ArrayList<String>	recip		= new ArrayList<String>();
	ArrayList<String>	furnitures	= new ArrayList<String>();
	ArrayList<String>	problems	= new ArrayList<String>();
	ArrayList<String>	aspects		= new ArrayList<String>();

	/**
	 * Last coverage applied by handleCoverage. saveStock copies it into the stock and save resets
	 * it to Stock.REGIE.
	 */
	public static int	coverage;

	private ProgressDialog		progress;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment; the
	 * similar-stock search thread sends it an empty message so the progress dialog is dismissed on
	 * that looper.
	 */
	private Handler		handler	= new Handler()
			{
					@Override
					public void handleMessage(Message message)
					{
						progress.dismiss();
					};
			};
			

	public StockFragment()
	{

	}

	public static StockFragment newInstance()
	{
		return new StockFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.stock_layout_tmp, container, false);

		// Shown while existing stocks are scanned for a match on a place pick; dismissed by the
		// handler.
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getActivity().getResources().getString(R.string.fetch_similar_stock));
		progress.setCanceledOnTouchOutside(false);

		topCommentTextViews[0] = (TextView) v.findViewById(R.id.top3_comment1);
		topCommentTextViews[1] = (TextView) v.findViewById(R.id.top3_comment2);
		topCommentTextViews[2] = (TextView) v.findViewById(R.id.top3_comment3);
		separatorOne = v.findViewById(R.id.top_comment_separator_12);
		separatorTwo = v.findViewById(R.id.top_comment_separator_23);

		header = v.findViewById(R.id.stock_layout_header);
		comment = (EditText) v.findViewById(R.id.stock_comment);
		priceEntry = v.findViewById(R.id.price_entry);
		back = v.findViewById(R.id.button_stock_back);
		button_client = v.findViewById(R.id.coverageClient);
		button_coord = v.findViewById(R.id.coverageCoord);
		button_regie = v.findViewById(R.id.coverageRegie);
		button_solved = v.findViewById(R.id.resolution_solved);
		button_unsolved = v.findViewById(R.id.resolution_unsolved);
		customValuesLabel = v.findViewById(R.id.customValuesLabel);
		customValuesLayout = v.findViewById(R.id.customValuesLayout);
		save = v.findViewById(R.id.button_stock_save);
		map = v.findViewById(R.id.button_stock_map);
		pics = v.findViewById(R.id.button_stock_manage_photos);
		addComment = v.findViewById(R.id.stock_button_comment);
		helpText = v.findViewById(R.id.help_text);
		furnitureList = v.findViewById(R.id.furniture_choice_list);
		problemList = v.findViewById(R.id.problem_choice_list);
		aspectList = v.findViewById(R.id.aspect_choice_list);
		recipient = v.findViewById(R.id.recipient_choice);

		furnitureLabel = v.findViewById(R.id.stock_furniture_label);
		problemLabel = v.findViewById(R.id.stock_problem_label);
		aspectLabel = v.findViewById(R.id.stock_aspect_label);
		staticFurnitureLabel = v.findViewById(R.id.static_furniture_label);
		staticProblemLabel = v.findViewById(R.id.static_problem_label);
		staticAspectLabel = v.findViewById(R.id.static_aspect_label);
		extraField1Tv = v.findViewById(R.id.extra_field_label_1);
		extraField2Tv = v.findViewById(R.id.extra_field_label_2);
		customValue1 = v.findViewById(R.id.custom_value_field_1);
		customValue2 = v.findViewById(R.id.custom_value_field_2);
		priceLayout = v.findViewById(R.id.price);

		// Starts from the manager's current stock when one is set; the branches below then decide
		// whether it is new.
		if (MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock() != null)
			stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();

		// No current stock: create a fresh unresolved stock with a generated creation date and id.
		// A current stock with an empty id is also treated as new. Any other current stock is new
		// only while its database id is still 0.
		if (MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock() == null)
		{
			//AddStock
			isNew = true;
			stock = new Stock();
			stock.setState(Stock.STATE_UNRESOLVED);
			if (stock.getCreationDate().isEmpty())
				stock.setCreationDate(MainActivity.getManager().generateStockCreationDate());

			if (stock.getId().isEmpty())
				stock.setId(MainActivity.getManager().generateStockId());
		}
		else if (MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock() != null
					&& MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getId().isEmpty())
		{
			//AddStock
			isNew = true;
			stock.setState(Stock.STATE_UNRESOLVED);

			if (stock.getCreationDate().isEmpty())
				stock.setCreationDate(MainActivity.getManager().generateStockCreationDate());

			if (stock.getId().isEmpty())
				stock.setId(MainActivity.getManager().generateStockId());
		}
		else if (MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock() != null)
		{
			stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
			isNew = (stock.getDbId() == 0);
			stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
		}
		else if (MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getFurniture().getType().isEmpty()
					&& MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getPlace().getName().isEmpty()
					&& !MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getId().isEmpty())
		{
			isNew = true;
			stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();

		}
		// from hesitation
		
		if (stock.isFromHesitation())
		{
			isNew = false;
		}

		// handleCoverage paints the coverage buttons and also writes the value back into the stock
		// and the static coverage field.
		handleCoverage(stock.getCoverage());

		if (stock.getState() == Stock.STATE_RESOLVED)
		{
			isResolved = true;
			button_unsolved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
			button_solved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_green_button));
		}
		else
		{
			isResolved = false;
			button_unsolved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_red_button));
			button_solved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
		}
		
		// Inventory type 0 dims and disables the coord and client coverage buttons, leaving only
		// regie usable. New stocks also get locked resolution buttons and a forced unresolved
		// state.
		if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 0)
		{
			if (isNew)
			{
				button_solved.setClickable(false);
				button_solved.setEnabled(false);
				button_unsolved.setClickable(false);
				button_unsolved.setEnabled(false);
				stock.setState(Stock.STATE_UNRESOLVED);
			}
			button_coord.setClickable(false);
			button_coord.setEnabled(false);
			button_coord.setAlpha(0.5f);
			button_client.setClickable(false);
			button_client.setAlpha(0.5f);
			button_client.setEnabled(false);			
		}
		else if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 1 && isNew)
		{
			button_solved.setClickable(false);
			button_solved.setEnabled(false);
			button_unsolved.setClickable(false);
			button_unsolved.setEnabled(false);
			stock.setState(Stock.STATE_UNRESOLVED);
			button_coord.setClickable(true);
			button_coord.setEnabled(true);
			button_client.setClickable(true);
			button_client.setEnabled(true);			
		}

		// Each coverage button stores its value on the stock and repaints all three buttons so
		// exactly one shows its colour.
		button_client.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stock.setCoverage(Stock.CLIENT);
				handleCoverage(Stock.CLIENT);
			}
		});

		button_coord.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stock.setCoverage(Stock.COORD);
				handleCoverage(Stock.COORD);
			}
		});

		button_regie.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stock.setCoverage(Stock.REGIE);
				handleCoverage(Stock.REGIE);
			}
		});

		button_solved.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The stock state is set here for immediate use, but saveStock rewrites it from
				// isResolved, so the static flag is what persists.
				stock.setState(Stock.STATE_RESOLVED);
				isResolved = true;
				button_unsolved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
				button_solved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_green_button));
			}
		});

		button_unsolved.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stock.setState(Stock.STATE_UNRESOLVED);
				isResolved = false;
				button_unsolved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_red_button));
				button_solved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
			}
		});

		// Binds the stock to the current room and publishes it as the manager's current stock, so
		// setDefaultPriceRecipient and other screens that read the current stock work on this same
		// object.
		stock.setRoom(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom());
		MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
		
		// New stocks keep the layout's default header; existing ones show creation date, room,
		// place and id.
		if (!isNew)
			header.setText(stock.getCreationDate() + "- " + stock.getRoom().getName() + " - " + stock.getPlace().getName() + " - " + stock.getId());

		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});

		map.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Needs all three choices. It saves the form into the stock, then inserts or
				// updates it in the room's list before moving to view 6.
				if (!stock.getFurniture().getType().isEmpty() && !stock.getPlace().getName().isEmpty() && !stock.getAspect().getType().isEmpty())
				{
					saveStock();
					
					// indexOf returns -1 when the stock is not in the room's list. That, or a
					// database id or uid still at 0, forces the insert path.
					int pos = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().indexOf(stock);
					if(pos == -1 || stock.getDbId() == 0 || stock.getUid() == 0){
						isNew = true;
					}
					
					// from hesitation
					if (stock.isFromHesitation())
					{
						isNew = false;
					}
					if (isNew)
					{
						// createStockInDb returns the stock object that replaces the local
						// reference. It is then appended to the current room's list, and the room
						// found by name in the current data is given that same list.
						stock = MainActivity.getManager().createStockInDb(MainActivity.getManager().getCurrent(), stock);
						// add the stock in the current inventory
						MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().add(stock);
						MainActivity.getManager().getCurrent().getRoomByName(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName())
						.setStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList());
					}
					else
					{
						// update the stock in the current inventory
						MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().set(pos, stock);
						MainActivity.getManager().getCurrent().getRoomByName(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName())
						.setStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList());
						// Only the update path refreshes warnings derived from the stock.
						MainActivity.getManager().updateWarningFromStock(stock);
					}
					// Publishes the saved object as current so the next view works on it and not
					// on a stale copy.
					MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
					
					((InventoryActivity) getActivity()).changeView(6);
				}
				else
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.stock_fill), Toast.LENGTH_SHORT).show();

			}
		});

		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});

		pics.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Same save and insert-or-update sequence as the map button, but it moves to view
				// 4.
				if (!stock.getFurniture().getType().isEmpty() && !stock.getPlace().getName().isEmpty() && !stock.getAspect().getType().isEmpty())
				{
					saveStock();
					
					int pos = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().indexOf(stock);
					if(pos == -1 || stock.getDbId() == 0 || stock.getUid() == 0){
						isNew = true;
					}
					
					// from hesitation
					if (stock.isFromHesitation())
					{
						isNew = false;
					}
					if (isNew)
					{
						stock = MainActivity.getManager().createStockInDb(MainActivity.getManager().getCurrent(), stock);
						// add the stock in the current inventory
						MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().add(stock);
						MainActivity.getManager().getCurrent().getRoomByName(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName())
						.setStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList());
					}
					else
					{
						// update the stock in the current inventory
						MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().set(pos, stock);
						MainActivity.getManager().getCurrent().getRoomByName(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName())
						.setStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList());
						MainActivity.getManager().updateWarningFromStock(stock);
					}
					MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
					
					((InventoryActivity) getActivity()).changeView(4);
				}
				else
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.stock_fill), Toast.LENGTH_SHORT).show();

			}
		});

		// Runs after layout so helpText has a real width. For new stocks all three lists are
		// pushed right by that width and marked GONE at the end of the animation, so the cascade
		// starts empty.
		helpText.post(new Runnable()
		{
			@Override
			public void run()
			{
				width = helpText.getWidth();

				if (isNew)
				{
					translationToRight(furnitureList, width, false);
					translationToRight(problemList, width, false);
					translationToRight(aspectList, width, false);
				}
			}
		});

		// Names come from the room's items with the first letter upper-cased, in the room's item
		// order.
		furnitures = generateFurniture(stock.getRoom());
		furnituresAdapter = new ArrayAdapter<String>(getActivity(), R.layout.standard_listview_text, furnitures);
		furnitureList.setAdapter(furnituresAdapter);

		furnitureList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3)
			{
				// position indexes the same furnitures list the adapter displays, so the name
				// matches the tapped row.
				String string = furnitures.get(position);
				ItemDBAdapter itemDBAdapter = MainActivity.getManager().getItemAdapter();
				itemDBAdapter.open();

				Item item = itemDBAdapter.getItemObjectByName(string);
				stock.setFurniture(item);
				itemDBAdapter.close();
				furnitureLabel.setText(string);
				furnitureLabel.setSelected(true);

				// Refills the place list for the chosen item and slides it back to translation 0,
				// moving the cascade to PROBLEM.
				problems.clear();
				problems.addAll(generatePlaces(stock.getFurniture()));
				problemsAdapter.notifyDataSetChanged();

				problemList.setVisibility(View.VISIBLE);
				translationToLeft(problemList, 0, true);
				problemList.smoothScrollToPosition(0);

				currentState = PROBLEM;

			}

		});

		problemsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.standard_listview_text, problems);
		problemList.setAdapter(problemsAdapter);

		problemList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3)
			{
				// Shown before the scan starts; the handler message sent by the worker thread
				// dismisses it.
				progress.show();
				String string = problems.get(position);
				PlaceDBAdapter placeDBAdapter = MainActivity.getManager().getPlaceAdapter();
				Place place = placeDBAdapter.getPlaceObjectByName(string);

				final long placeId = place.getDbId();
				final long furnId = stock.getFurniture().getDbId();
				stock.setPlace(place);
				problemLabel.setText(string);
				problemLabel.setSelected(true);

				// Aspects are regenerated for the new place before the similar-stock check, so the
				// aspect list is ready when it slides in.
				aspects.clear();
				aspects.addAll(generateAspects(stock.getPlace()));
				aspectsAdapter.notifyDataSetChanged();

				final ArrayList<Stock> similar = new ArrayList<Stock>();
				final ArrayList<Stock> stockArrayList = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList();

				// Scans the room's stocks for the same furniture and place database ids. The click
				// handler joins the thread, so similar is complete before it is read. Example: a
				// room with three stocks, two of them on this furniture and place, gives a list of
				// two and the dialog appears.
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{

						for (int i = 0; i != stockArrayList.size(); i++)
						{
							
							if (stockArrayList.get(i).getFurniture().getDbId() == furnId && stockArrayList.get(i).getPlace().getDbId() == placeId)
							{
								similar.add(stockArrayList.get(i));
							}
						}
						
						handler.sendEmptyMessage(0);
					}

				});

				t.start();

				try
				{
					t.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// The dialog appears only when something matches and the user has not skipped it;
				// a pending skip is consumed instead.
				if(similar.size() > 0 && !isSkipped)
				{
					new SimilarStockDialog((InventoryActivity) getActivity(), similar).show();
				}
				else if(isSkipped)
				{
					isSkipped = false;
				}
				
				// The aspect list slides in while the place list is hidden, so after a place pick
				// only the aspect choice stays on screen.
				aspectList.setVisibility(View.VISIBLE);
				translationToLeft(aspectList, 0, true);

				problemList.setVisibility(View.GONE);

				aspectList.smoothScrollToPosition(0);

				currentState = ASPECT;

			}
		});

		aspectsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.standard_listview_text, aspects);
		aspectList.setAdapter(aspectsAdapter);

		aspectList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3)
			{
				String string = aspects.get(position);
				AspectDBAdapter aspectDBAdapter = MainActivity.getManager().getAspectAdapter();
				aspectDBAdapter.open();

				Aspect aspect = aspectDBAdapter.getAspectObjectByName(string);
				// The chosen aspect completes the triple, so the stored default price and
				// recipient can now be looked up.
				stock.setAspect(aspect);
				aspectDBAdapter.close();
				aspectLabel.setText(string);
				aspectLabel.setSelected(true);

				setDefaultPriceRecipient();
			}
		});

		furnitureLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example: while choosing an aspect, currentState is 8, giving (8 << 4) | 2 = 130
				// = ASPECT_TO_FURNITURE. Codes that switchMarker does not handle, such as 34 from
				// FURNITURE to FURNITURE, only clear isSkipped.
				int state = (currentState << 4) | FURNITURE;
				switchMarker(state);

			}
		});

		staticFurnitureLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int state = (currentState << 4) | FURNITURE;
				switchMarker(state);

			}
		});

		problemLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example: while choosing an aspect, (8 << 4) | 4 = 132 = ASPECT_TO_PROBLEM, which
				// resets only the aspect.
				int state = (currentState << 4) | PROBLEM;
				switchMarker(state);

			}
		});

		staticProblemLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int state = (currentState << 4) | PROBLEM;
				switchMarker(state);

			}
		});

		// An existing stock keeps its furniture and place: both labels are dimmed to 0.3 alpha and
		// made unclickable, so only the aspect list is offered, scrolled to the current aspect.
		// Recipient, coverage, price and comment are then restored from the stock.
		if (!isNew)
		{
			furnitureList.setVisibility(View.GONE);
			furnitureLabel.setText(stock.getFurniture().getType());
			furnitureLabel.setClickable(false);
			furnitureLabel.setAlpha(0.3f);
			furnitureLabel.setSelected(true);
			staticFurnitureLabel.setClickable(false);
			staticFurnitureLabel.setAlpha(0.3f);
			staticFurnitureLabel.setSelected(true);

			problemLabel.setText(stock.getPlace().getName());
			problemLabel.setClickable(false);
			problemLabel.setAlpha(0.3f);
			problemLabel.setSelected(true);
			staticProblemLabel.setClickable(false);
			staticProblemLabel.setAlpha(0.3f);
			staticProblemLabel.setSelected(true);

			aspects.clear();
			aspects.addAll(generateAspects(stock.getPlace()));
			aspectsAdapter.notifyDataSetChanged();

			aspectList.smoothScrollToPosition(aspects.indexOf(stock.getAspect().getType()));
			aspectList.setVisibility(View.VISIBLE);

			
			currentState = ASPECT;

			if (stock.getAspect() != null)
			{
				String 	aspect = stock.getAspect().getType();
				String s = "";
				
				if (!Character.isUpperCase(aspect.charAt(0)))
				{
					s = DataManager.upperCaseFirstLetter(aspect);
				}
				else
				{
					s = aspect;
				}
				
				aspectLabel.setText(s);
			}

			if (!stock.getRecipient().getName().isEmpty())
				recipient.setText(stock.getRecipient().getName());

			handleCoverage(stock.getCoverage());

			priceEntry.setText(String.valueOf(stock.getPrice()));

			comment.setText(stock.getComment());
			
			// When a default exists for the triple, this overwrites the price just restored, and
			// the recipient when the default names one.
			setDefaultPriceRecipient();

		}
		else
		{
			// A new stock cannot be marked unsolved from here and always starts unresolved.
			button_unsolved.setClickable(false);
			button_unsolved.setEnabled(false);
			stock.setState(Stock.STATE_UNRESOLVED);
		}

		recipient.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ArrayList<String> recipients = generateRecipients();
				// Passes the recipient label and the stock to ChoiceDialog along with every
				// recipient name, or the placeholder string when there are none.
				new ChoiceDialog(getActivity(), recipients, getResources().getString(R.string.stock_recipient_choice), recipient, null, stock).show();
			}
		});

		// Re-reads the current stock from the manager, which is this stock since it was published
		// above, and fills the remaining widgets from it.
		this.updateContent();

		comment.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					hideKeyboard(v);
				}
			}
		});

		addComment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog gets the comment field directly; on dismiss the top three comments
				// are reloaded because the dialog may have changed them.
				CommentsDialog dialog = new CommentsDialog(getActivity(), comment);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						loadTopThreeComments();
					}
				});
				dialog.show();
			}
		});
		
		priceEntry.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					hideKeyboard(v);
				}
			}
		});
		
		// For inventory type 1 the price and coverage are applied again after the branches above.
		if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 1)
		{
			priceEntry.setText(String.valueOf(stock.getPrice()));
			handleCoverage(stock.getCoverage());
		}
		
		// Read per user here, but applied in onResume, which runs after onCreateView.
		UserDBAdapter uda = MainActivity.getManager().getUserAdapter().open();
		showPrice = uda.shouldShowPrice(MainActivity.getManager().getUsername());
		uda.close();
		
		handleCustom();

		return v;

	}
	
	/**
	 * Shows up to two non-primary extra fields. Rows with is_primary 0 fill slot 1, then slot 2,
	 * while a slot still has the INVISIBLE visibility it starts with in the layout; later rows are
	 * dropped. Example: three such rows fill both slots and the third is not shown.
	 */
	public void handleCustom () {
		ExtraFieldsDBAdapter extraFieldsAdapter = MainActivity.getManager().getExtraFieldsAdapter();
		 extraFieldsAdapter.open();
		 
		 if (extraFieldsAdapter.getExtraFieldsCount() > 0) {
			 
			 Cursor extraFieldsCursor = extraFieldsAdapter.getAllExtraFields();
			 
			 if (extraFieldsCursor != null && extraFieldsCursor.getCount() > 0) {
				 
				 extraFieldsCursor.moveToFirst();
				 
				 while (!extraFieldsCursor.isAfterLast()) {
					 
					 // Kept when the name column is not valid JSON; optString falls back to its
					 // own text when the name has no entry for the current locale.
					 String extra = "JSON error";
					 
					try {
						JSONObject jsonLabel = new JSONObject (extraFieldsCursor
									 .getString(extraFieldsCursor.getColumnIndex("name")));

						 extra = jsonLabel.optString(MainActivity.getManager().getLocale(), "error getting name");
					} catch (JSONException e) {
					}


					if (extraFieldsCursor.getInt(extraFieldsCursor.getColumnIndex("is_primary")) == 0) {
						
						if (customValue1.getVisibility() == View.INVISIBLE) {
							customValue1.setVisibility(View.VISIBLE);
							extraField1 = extra;
							extraField1Tv.setVisibility(View.VISIBLE);
							extraField1Tv.setText(extraField1 + " : ");
						}
						else if (customValue2.getVisibility() == View.INVISIBLE) {
							customValue2.setVisibility(View.VISIBLE);
							extraField2Tv.setVisibility(View.VISIBLE);
							extraField2 = extra;
							extraField2Tv.setText(extraField2 + " : ");
						}
					}
					
					extraFieldsCursor.moveToNext();
				 }
				 extraFieldsCursor.close();
				 
			 }
		}
		
		// With no slot filled, the whole section is hidden and both fields lose focus so they
		// cannot be typed into.
		if (customValue1.getVisibility() == View.INVISIBLE && customValue2.getVisibility() == View.INVISIBLE) {
			customValuesLayout.setVisibility(View.INVISIBLE);
			customValuesLabel.setVisibility(View.INVISIBLE);
			customValue1.setFocusable(false);
			customValue2.setFocusable(false);
		}
		
		extraFieldsAdapter.close();
	}
	
	
	/**
	 * Default until onCreateView reads the user's setting.
	 */
	private boolean showPrice = true;
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Reloaded on every resume so comments added elsewhere appear.
		loadTopThreeComments();
		
		// GONE removes the price block from the layout, not just its drawing.
		priceLayout.setVisibility(showPrice ? View.VISIBLE : View.GONE);
	}
	
	private void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Paints the three coverage buttons. Any value other than REGIE or COORD paints client green,
	 * so an unknown value shows as client. The value is also stored in the static field and, when
	 * a stock exists, in the stock.
	 */
	public void handleCoverage(int newCoverage)
	{

		coverage = newCoverage;

		if (coverage == Stock.REGIE)
		{
			button_regie.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_blue_button));
			button_coord.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
			button_client.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
		}
		else if (coverage == Stock.COORD)
		{
			button_regie.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
			button_coord.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_red_button));
			button_client.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
		}
		else
		{
			button_regie.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
			button_coord.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
			button_client.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_green_button));
		}

		if (stock != null)
			stock.setCoverage(coverage);
	}

	/**
	 * Used by both back and save. With no choice made, the stock is dropped. With all three
	 * choices, it is saved and inserted or updated. A partial choice only shows a toast. Both full
	 * paths clear the current stock, reopen StockDialog when entered from it, reset the statics
	 * and go to view 1.
	 */
	private void save()
	{
		if (stock.getFurniture().getType().isEmpty() && stock.getPlace().getName().isEmpty() && stock.getAspect().getType().isEmpty())
		{
			// Dropping the current stock discards the unsaved entry, so the next screen starts
			// without one.
			MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(null);

			if (((InventoryActivity) getActivity()).isFromDialog())
			{
				((InventoryActivity) getActivity()).setFromDialog(false);
				new StockDialog((InventoryActivity) getActivity(), MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom()).show();
			}

			// These statics outlive the fragment, so they are reset before leaving; isSkipped is
			// left as it is.
			StockFragment.coverage = Stock.REGIE;
			StockFragment.isNew = false;
			StockFragment.isResolved = false;
			((InventoryActivity) getActivity()).changeView(1);
		}
		else if (!stock.getFurniture().getType().isEmpty() && !stock.getPlace().getName().isEmpty() && !stock.getAspect().getType().isEmpty())
		{
			saveStock();
			
			Log.d("RES", "state: " + stock.getState());
			
			// Same insert-or-update decision as the map and pics buttons.
			int pos = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().indexOf(stock);
			if(pos == -1 || stock.getDbId() == 0 || stock.getUid() == 0){
				isNew = true;
			}
			
			// from hesitation
			if (stock.isFromHesitation())
			{
				isNew = false;
			}
			if (isNew)
			{
				stock = MainActivity.getManager().createStockInDb(MainActivity.getManager().getCurrent(), stock);
				// add the stock in the current inventory
				MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().add(stock);
				MainActivity.getManager().getCurrent().getRoomByName(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName())
						.setStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList());
			}
			else
			{
				// update the stock in the current inventory
				MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().set(pos, stock);
				MainActivity.getManager().getCurrent().getRoomByName(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName())
						.setStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList());
				MainActivity.getManager().updateWarningFromStock(stock);
			}
			
			// Only this path saves the stock's positions here.
			MainActivity.getManager().savePositions(stock);

			// The edit is finished, so no current stock is left for the next screen.
			MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(null);

			if (((InventoryActivity) getActivity()).isFromDialog())
			{
				((InventoryActivity) getActivity()).setFromDialog(false);
				new StockDialog((InventoryActivity) getActivity(), MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom()).show();
			}
			StockFragment.coverage = Stock.REGIE;
			StockFragment.isNew = false;
			StockFragment.isResolved = false;
			((InventoryActivity) getActivity()).changeView(1);
		}
		else
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.stock_fill), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Clears isSkipped so the similar-stock dialog can appear again on the next place pick. Each
	 * case empties the choices after its target on the stock and labels, and slides the lists for
	 * those steps out to the right.
	 */
	private void switchMarker(int state)
	{
		isSkipped = false;
		
		switch (state)
		{
			// From the initial state the furniture list slides back to translation 0 and is shown.
			case NONE_TO_FURNITURE:
				currentState = FURNITURE;
				furnitureLabel.setText("");
				translationToLeft(furnitureList, 0, true);
				furnitureList.setVisibility(View.VISIBLE);
				furnitureList.smoothScrollToPosition(0);
				break;

			// The place is reset to an empty Place, so the save checks see it as unset again.
			case PROBLEM_TO_FURNITURE:
				stock.setPlace(new Place());
				problemLabel.setText("");
				translationToRight(problemList, problemList.getWidth(), false);

				currentState = FURNITURE;
				furnitureLabel.setText("");
				furnitureList.setVisibility(View.VISIBLE);
				furnitureList.smoothScrollToPosition(0);
				break;

			// Going back two steps resets both aspect and place and hides both later lists.
			case ASPECT_TO_FURNITURE:
				stock.setAspect(new Aspect());
				stock.setPlace(new Place());
				aspectLabel.setText("");
				translationToRight(aspectList, aspectList.getWidth(), false);
				translationToRight(problemList, problemList.getWidth(), false);

				problemLabel.setText("");

				currentState = FURNITURE;
				furnitureLabel.setText("");
				furnitureList.setVisibility(View.VISIBLE);
				furnitureList.smoothScrollToPosition(0);
				break;

			// Keeps the furniture and its place list; only the aspect is reset before the place
			// list is shown again.
			case ASPECT_TO_PROBLEM:
				stock.setAspect(new Aspect());
				translationToRight(aspectList, aspectList.getWidth(), false);
				aspectLabel.setText("");

				currentState = PROBLEM;
				problemLabel.setText("");
				problemList.setVisibility(View.VISIBLE);
				problemList.smoothScrollToPosition(0);
				break;

		}
	}
	
	/**
	 * Animates translationX to -x; x = 0 brings the view back to its laid-out spot. Visibility is
	 * applied only when the animation ends. The listener stays on the view's animator until
	 * replaced, which each call here does.
	 */
	private void translationToLeft(final View v, float x, final boolean visible){
		v.animate().translationX(x*(-1)).setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
           }
		});
	}
	
	/**
	 * Positive x moves the view right. Example: with width 720 the list ends 720 pixels right of
	 * its place, then becomes GONE when visible is false.
	 */
	private void translationToRight(final View v, float x, final boolean visible){
		v.animate().translationX(x).setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
           }
		});
	}

	/**
	 * Looks up a default row for the furniture, place and aspect uids. When one is found, its
	 * price is always applied, and its recipient when recipient_id is not 0, both to this stock
	 * and to the manager's current stock.
	 */
	private void setDefaultPriceRecipient() {
		
		DefaultLibrariesDBAdapter dla = MainActivity.getManager().getDefaultLibrariesAdapter(); 
		dla.open();
		
		Cursor couple = dla.searchCouple(stock.getFurniture().getUid(),
				stock.getPlace().getUid(),
				stock.getAspect().getUid());

		if (couple != null && couple.getCount() > 0) {

			Log.d("DLBA", "Got a couple");
			long recipientId = couple.getLong(couple
					.getColumnIndex("recipient_id"));
			
			RecipientDBAdapter rda = MainActivity.getManager().getRecipientAdapter();
			rda.open();
			// A recipient_id of 0 means no default recipient, so the current one is kept.
			if (recipientId != 0) {
				stock.setRecipient(rda
						.getRecipientObjectByUid(recipientId));
				recipient.setText(stock.getRecipient().getName());
			}
			
			stock.setPrice(couple.getFloat(couple.getColumnIndex("price")));
			priceEntry.setText(String.valueOf(stock.getPrice()));

			// Applied again through the manager so its current stock carries the defaults even if
			// it is a different object from the local one.
			if (MainActivity.getManager().getCurrent() != null) {
				
				if (recipientId != 0) {
					MainActivity
							.getManager()
							.getCurrent()
							.getCurrentInv()
							.getCurrentStock()
							.setRecipient(
									rda.getRecipientObjectByUid(recipientId));
				}

				MainActivity
						.getManager()
						.getCurrent()
						.getCurrentInv()
						.getCurrentStock()
						.setPrice(
								couple.getFloat(couple.getColumnIndex("price")));

			}
			rda.close();
		}

		// The cursor is closed on both paths; the adapter is closed after it.
		if (couple != null)
			couple.close();
		dla.close();
	
	}

	public ArrayList<String> generateFurniture(Room room)
	{
		ArrayList<String> strings = new ArrayList<String>();

		// Items are loaded into the room on first use, when its list is empty.
		if (room.getItemList().isEmpty())
		{
			MainActivity.getManager().fillRoomWithItems(room);
		}

		for (Item item : room.getItemList())
		{
			String string = item.getType();
			// Upper-cases only the first letter. Example: "chair" becomes "Chair".
			string = string.substring(0, 1).toUpperCase() + string.substring(1);
			strings.add(string);
		}

		return strings;
	}

	/**
	 * Resolves the places linked to the item through the item-place table. Each one is appended to
	 * the stock's furniture place list and its capitalized name to the result. Both are sorted by
	 * name before returning.
	 */
	public ArrayList<String> generatePlaces(final Item item)
	{
		ArrayList<String> strings = new ArrayList<String>();
		final PlaceDBAdapter dba = MainActivity.getManager().getPlaceAdapter();
		final ItemPlacesDBAdapter ipda = MainActivity.getManager().getItemPlaceAdapter();
		dba.open();
		ipda.open();

		Cursor place = ipda.getPlaceByItemId(item.getDbId());

		if (place != null && place.getCount() > 0)
		{
			place.moveToFirst();

			while (!place.isAfterLast())
			{
				// Each join row holds only place_id, so a second lookup fetches the place row and
				// its id.
				Cursor placeCursor = dba.getPlaceByDbId(place.getLong(place.getColumnIndex("place_id")));

				if (placeCursor != null && placeCursor.getCount() > 0)
				{
					Place pla = dba.getPlaceObjectByDbId(placeCursor.getLong(placeCursor.getColumnIndex("id")));
					stock.getFurniture().getPlaceList().add(pla);
					String string = pla.getName();
					string = string.substring(0, 1).toUpperCase() + string.substring(1);
					strings.add(string);
				}
				placeCursor.close();
				place.moveToNext();
			}
		}
		place.close();
		ipda.close();
		dba.close();

		Collections.sort(stock.getFurniture().getPlaceList(), new Comparator<Place>()
		{
			@Override
			public int compare(Place lhs, Place rhs)
			{
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		Collections.sort(strings);
		return strings;
	}

	/**
	 * Builds aspect names from the stock's place: it uses the place's cached aspect list when
	 * filled. Otherwise it loads the aspects from the database when the place has a database id,
	 * capitalizing them and caching them on the place. With neither, it returns only the
	 * placeholder prompt string.
	 */
	public ArrayList<String> generateAspects(Place place)
	{
		ArrayList<String> strings = new ArrayList<String>();

		if (!stock.getPlace().getAspectList().isEmpty())
		{
			for (Aspect aspect : stock.getPlace().getAspectList())
			{
				strings.add(aspect.getType());
			}
		}
		else if (stock.getPlace().getDbId() > 0 && place != null)
		{
			
			final AspectDBAdapter abda = MainActivity.getManager().getAspectAdapter();
			final PlaceAspectsDBAdapter paba = MainActivity.getManager().getPlaceAspectAdapter();
			abda.open();
			paba.open();
			// Join rows hold only aspect_id; each is resolved to a full Aspect through the aspect
			// table.
			Cursor aspect = paba.getAspectByPlaceId(stock.getPlace().getDbId());
			if (aspect != null && aspect.getCount() > 0)
			{
				aspect.moveToFirst();

				while (!aspect.isAfterLast())
				{

					Cursor aspectCursor = abda.getAspectByDbId(aspect.getLong(aspect.getColumnIndex("aspect_id")));
					
					if ( aspectCursor != null && aspectCursor.getCount() > 0)
					{
						Aspect asp = abda.getAspectObjectByDbId(aspectCursor.getLong(aspectCursor.getColumnIndex("id")));
						stock.getPlace().getAspectList().add(asp);
						
						String s = asp.getType();
						if (!Character.isUpperCase(s.charAt(0)))
						{
							s = DataManager.upperCaseFirstLetter(s);
						}
						
						strings.add(s);
					}
					aspectCursor.close();
					
					aspect.moveToNext();
				}
			}
			aspect.close();
			paba.close();
			abda.close();
			// Sorting the cached list by type makes later calls return the same order as this one.
			Collections.sort(stock.getPlace().getAspectList(),new Comparator<Aspect>(){
				@Override
				public int compare(Aspect lhs, Aspect rhs)
				{
					return lhs.getType().compareTo(rhs.getType());
				}
			});
		}
		else
		{
			strings.add(getResources().getString(R.string.stock_aspect_choice));
		}

		Collections.sort(strings);
		return strings;
	}

	/**
	 * Returns every recipient name sorted, or only the placeholder prompt when the table is empty;
	 * saveStock treats that prompt text as no choice.
	 */
	public ArrayList<String> generateRecipients()
	{
		ArrayList<String> strings = new ArrayList<String>();

		RecipientDBAdapter recipientDBAdapter = MainActivity.getManager().getRecipientAdapter();
		recipientDBAdapter.open();
		Cursor cursor = recipientDBAdapter.getAllRecipients();
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				strings.add(cursor.getString(cursor.getColumnIndex("name")));

				cursor.moveToNext();
			}
		}
		else
		{
			strings.add(getResources().getString(R.string.stock_recipient_choice));
		}
		cursor.close();

		recipientDBAdapter.close();

		Collections.sort(strings);

		return strings;
	}

	/**
	 * Copies the form into the stock: it fills in a missing id or creation date and parses the
	 * price. It then sets state from isResolved and coverage from the static field, resolves the
	 * recipient, binds the room and stores non-empty extra field values.
	 */
	@SuppressWarnings("deprecation")
	public void saveStock()
	{
		if (stock.getCreationDate().isEmpty())
			stock.setCreationDate(MainActivity.getManager().generateStockCreationDate());

		if (stock.getId().isEmpty())
			stock.setId(MainActivity.getManager().generateStockId());

		// An empty price field leaves the stored price unchanged.
		if (!priceEntry.getText().toString().isEmpty())
		{
			float price = 0;
			try
			{
				// Accepts a comma as the decimal separator and rounds to two decimals. The
				// trailing replace covers locales where DecimalFormat writes a comma. Example:
				// "7,126" becomes 7.126, is formatted as 7.13, then parsed as 7.13.
				price = Float.parseFloat(priceEntry.getText().toString().replace(',', '.'));
				DecimalFormat df = new DecimalFormat("#.##");
				String priceStr = df.format(Float.valueOf(priceEntry.getText().toString().replace(',', '.'))).replace(',', '.');
				price = Float.parseFloat(priceStr);

			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				// On a format failure it retries the plain parse without rounding, and keeps the
				// previous price if that also fails.
				try
				{
					price = Float.parseFloat(priceEntry.getText().toString().replace(',', '.'));
				}
				catch (NumberFormatException ex)
				{
					price = (float) stock.getPrice();
				}
			}

			stock.setPrice(price);
		}
		

		stock.setComment(comment.getText().toString());
		if (isResolved)
		{
			stock.setState(Stock.STATE_RESOLVED);
		}
		else
		{
			stock.setState(Stock.STATE_UNRESOLVED);
		}
		stock.setCoverage(coverage);
		// Only a non-empty label that differs from the placeholder prompt is looked up by name;
		// the label then shows the recipient's type.
		if (!recipient.getText().toString().isEmpty() && (!recipient.getText().toString().contentEquals(MainActivity.getManager().getAct().getResources().getString(R.string.stock_recipient_choice))))
		{
			String recipientName = recipient.getText().toString();

			RecipientDBAdapter rda = MainActivity.getManager().getRecipientAdapter();
			rda.open();
			stock.setRecipient(rda.getRecipientObjectByName(recipientName));
			rda.close();
			recipient.setText(stock.getRecipient().getType());
		}
		// When the stock has a recipient type, it is looked up again by name using the label's
		// current text.
		if (!stock.getRecipient().getType().isEmpty())
		{
			MainActivity.getManager().getRecipientAdapter().open();
			stock.setRecipient(MainActivity.getManager().getRecipientAdapter().getRecipientObjectByName(recipient.getText().toString()));
			MainActivity.getManager().getRecipientAdapter().close();

			recipient.setText(stock.getRecipient().getType());
		}

		stock.setRoom(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom());
		
		// With both custom values empty, the extra fields already on the stock are left untouched.
		if ( customValue1.getText().toString().isEmpty() && customValue2.getText().toString().isEmpty()) {
			return;
		}
		else {
			ExtraFieldsDBAdapter extraFieldsAdapter = MainActivity.getManager().getExtraFieldsAdapter();
			 extraFieldsAdapter.open();
			 
			 Cursor extraFieldsCursor = extraFieldsAdapter.getAllExtraFields();
			 
			 if (extraFieldsCursor != null && extraFieldsCursor.getCount() > 0) {
				 
				 extraFieldsCursor.moveToFirst();
				 
				 while (!extraFieldsCursor.isAfterLast()) {
					 
					 String extra = "JSON error";
					 
					try {
						JSONObject jsonLabel = new JSONObject (extraFieldsCursor
									 .getString(extraFieldsCursor.getColumnIndex("name")));

						 extra = jsonLabel.optString(MainActivity.getManager().getLocale(), "error getting name");
					} catch (JSONException e) {
					}

					// Rows are matched to slots by their localized label. Slot 1's value goes to
					// index 0 and slot 2's to index 1, replacing an existing pair or appending
					// when the list is shorter.
					if (extra.equals(extraField1)) {
						ExtraField field = new ExtraField();
						field.setUid(extraFieldsCursor.getLong(extraFieldsCursor.getColumnIndex("uid")));
						field.setName(extra);
						field.setIsPrimary((extraFieldsCursor.getInt(extraFieldsCursor.getColumnIndex("is_primary")) == 0));
						Log.d("DEBUGSTOCKF", "customvalue = " + customValue1.getText().toString() + "put into " + extra);
						Pair<ExtraField, String> pair = new Pair<ExtraField, String>(field, customValue1.getText().toString());
						if (stock.getExtraFields().size() > 0) stock.getExtraFields().set(0, (Pair<ExtraField, String>) pair);
						else {
							stock.getExtraFields()
							.add(pair);
						}
					}
					 else if (extra.equals(extraField2)) {
						 ExtraField field = new ExtraField();
							field.setUid(extraFieldsCursor.getLong(extraFieldsCursor.getColumnIndex("uid")));
							field.setName(extra);
							field.setIsPrimary((extraFieldsCursor.getInt(extraFieldsCursor.getColumnIndex("is_primary")) == 0));
							Log.d("DEBUGSTOCKF", "customvalue = " + customValue2.getText().toString() + "put into " + extra);

							Pair<ExtraField, String> pair = new Pair<ExtraField, String>(field, customValue2.getText().toString());
							if (stock.getExtraFields().size() > 1) stock.getExtraFields().set(1, (Pair<ExtraField, String>) pair);
							else {
								stock.getExtraFields()
								.add(pair);
								
							}
						}
					 
					 extraFieldsCursor.moveToNext();
				 }
				 
				 Log.d("DEBUGSTOCKF", stock.extraFieldToString());

			 }
			 if (extraFieldsCursor != null)
				 extraFieldsCursor.close();
			 extraFieldsAdapter.close();

		}

	}

	/**
	 * Refreshes the widgets from the manager's current stock. Labels are set only for non-empty
	 * values, so any text they already show stays otherwise.
	 */
	public void updateContent()
	{
		stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();

		if (!stock.getFurniture().getType().isEmpty())
			furnitureLabel.setText(stock.getFurniture().getType());

		if (!stock.getPlace().getName().isEmpty())
			problemLabel.setText(stock.getPlace().getName());

		if (!stock.getAspect().getType().isEmpty())
		{
			String 	aspect = stock.getAspect().getType();
			String s = "";
			
			if (!Character.isUpperCase(aspect.charAt(0)))
			{
				s = DataManager.upperCaseFirstLetter(aspect);
			}
			else
			{
				s = aspect;
			}
			
			aspectLabel.setText(s);
		}
			

		if (!stock.getRecipient().getType().isEmpty())
			recipient.setText(stock.getRecipient().getType());

		// && binds tighter than ||. So when the stock has no comment but the field has text, the
		// field is still overwritten with the stock comment; only when both are empty are they
		// cleared together.
		if (stock.getComment() != null && !stock.getComment().isEmpty() || !comment.getText().toString().isEmpty())
			comment.setText(stock.getComment());
		else
		{
			stock.setComment("");
			comment.setText("");
		}

		// Applies the static coverage, not the stock's own, and writes it back into the stock.
		handleCoverage(coverage);
		
		// Red unsolved only when both the stock state and the flag are unresolved; otherwise green
		// solved.
		if(stock.getState() != Stock.STATE_RESOLVED && !isResolved)
		{
			button_unsolved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_red_button));
			button_solved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
		}
		else
		{
			button_unsolved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_grey_button));
			button_solved.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.clear_green_button));
		}
		
		Log.d("DEBUGSTOCKF", "stock extra =" + stock.extraFieldToString());
		// Pairs at index 0 and 1 restore the two custom slots with their value and field name.
		if (stock.getExtraFields().size() > 0)
	      {
			if (stock.getExtraFields().size() >= 1 && stock.getExtraFields().get(0) != null) {
				customValue1.setText((String) stock.getExtraFields().get(0).second);
	          extraField1Tv.setText( (String) stock.getExtraFields().get(0)
			            .first.getName());
			}
	        
			if (stock.getExtraFields().size() > 1 && stock.getExtraFields().get(1) != null) {
				customValue2.setText((String) stock.getExtraFields().get(1).second);
		          extraField2Tv.setText( (String) stock.getExtraFields().get(1)
				            .first.getName());
			}
	        
	      }
		if (!String.valueOf(stock.getPrice()).equals("0"))
			priceEntry.setText(String.valueOf(stock.getPrice()));
		
		// The map and pics buttons show counts: pinned positions and attached pictures.
		int mapCount = stock.getPins().getPositions().size();
		
		map.setText(String.valueOf(mapCount));
		
		pics.setText(String.valueOf(stock.getPictures().size()));
	}
	
	private void loadTopThreeComments()
	{
		
		Log.d("TOP3", "Load top 3 comments");
		// The comment field is passed along so the adapter can tie the shown top comments to it.
		CommentDBAdapter cda = MainActivity.getManager().getCommentAdapter().open();
		
		// Everything starts hidden; the fill call shows only the entries it finds.
		topCommentTextViews[0].setVisibility(View.GONE);
		topCommentTextViews[1].setVisibility(View.GONE);
		topCommentTextViews[2].setVisibility(View.GONE);
		
		separatorOne.setVisibility(View.GONE);
		separatorTwo.setVisibility(View.GONE);
		
		Arrays.fill(topCommentObjects, null);
		
		cda.fillTopThreeComments(topCommentObjects, topCommentTextViews, separatorOne, separatorTwo, comment);
		
		cda.close();
	}
	
	/**
	 * Non-cancellable list of stocks with the same furniture and place. Tapping a row loads that
	 * stock in place of the one being created. The confirm button sets isSkipped and dismisses,
	 * continuing with the new stock.
	 */
	public class SimilarStockDialog extends Dialog
	{
		public InventoryActivity	activity;
		public Button 				yes;
		public ArrayList<Stock>		stockList;
		
		public SimilarStockDialog(InventoryActivity activity, ArrayList<Stock> stocks)
		{
			super(activity);
			this.activity = activity;
			this.stockList = stocks;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.similar_stock_dialog);

			setCanceledOnTouchOutside(false);
			setCancelable(false);

			yes = findViewById(R.id.similar_valid);
			ListView listView = findViewById(R.id.similar_list);
			listView.setAdapter(new SimilarStockAdapter(activity, stockList));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View arg1, int i, long arg3)
				{
					new LoadStockAsyncTask().execute(i);
				}
			});

			yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					isSkipped = true;
					dismiss();
				}
			});

		}

		@Override
		public void show()
		{
			super.show();
			// Set after super.show so the window exists; full width and 75% of the screen height.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (DataManager.getScreenHeight(activity.getApplicationContext()) * 0.75));
		}
		
		/**
		 * One row per similar stock: its id, capitalized aspect, comment, and a thumbnail of its
		 * first picture.
		 */
		public class SimilarStockAdapter extends ArrayAdapter<Stock>
		{

			private final ArrayList<Stock> stocks;
			LayoutInflater                 inflater;

			public SimilarStockAdapter(Context context, ArrayList<Stock> stocks)
			{
				super(context, -1, stocks);
				this.stocks = stocks;
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{

				// Reuses a recycled row when one is given and inflates only when none is.
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.similar_stock_row, null);
				}

				TextView reference = convertView.findViewById(R.id.similar_row_reference);
				reference.setText(stocks.get(position).getId());

				TextView aspect = convertView.findViewById(R.id.similar_row_aspect);
				String 	asp = stocks.get(position).getAspect().getType();
				String s = "";

				if (!Character.isUpperCase(asp.charAt(0)))
					s = DataManager.upperCaseFirstLetter(asp);
				else
					s = asp;

				aspect.setText(s);

				TextView comment = convertView.findViewById(R.id.similar_row_comment);
				comment.setText(stocks.get(position).getComment());

				ImageView imageView = convertView.findViewById(R.id.similar_row_pic);
				// Only the first picture path is decoded and resized through
				// FileManager.getResizedBitmap with 96 and 120; read errors are only logged.
				if (stocks.get(position).getPictures().size() > 0)
				{
					FileInputStream fs;
					try
					{
						fs = new FileInputStream((String) stocks.get(position).getPictures().get(0));
						Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(fs));
						imageView.setImageBitmap(FileManager.getResizedBitmap(bitmap, 96, 120));
						fs.close();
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
				
				return convertView;
			}
		}
		
		/**
		 * Loads the chosen similar stock. The background step stores the element at the tapped
		 * index as the manager's current stock; the UI then moves to view 2 and closes both the
		 * dialog and the progress ring.
		 */
		public class LoadStockAsyncTask extends AsyncTask<Integer, Void, Void>
		{
			/**
			 * Built when the task object is created, using the fragment's activity.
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
				// params[0] is the tapped row position, which indexes the same stockList the
				// dialog's adapter shows.
				MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stockList.get(params[0]));
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				activity.changeView(2);
				dismiss();
				ringProgressDialog.cancel();
			}
		}
	}
}
