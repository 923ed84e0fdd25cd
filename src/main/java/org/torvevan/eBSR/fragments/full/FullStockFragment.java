/*
 * Drives the screen that creates or edits one stock entry. The user picks a furniture item, then a
 * place (called a problem in the views), then an aspect, each from a list that slides in, and sets
 * state, coverage, price, recipient and comment. Every list choice is written into the stock
 * field, which is also published as the current inventory's current stock, and updateContent
 * redraws the views from that shared object. The save, back, map and pictures buttons copy the
 * form into the stock with saveStock, store it through the manager, and switch StockActivity to
 * another view. The isNew, isResolved and coverage fields are static, so their values carry from
 * one fragment instance to the next until save() resets them.
 */
package org.torvevan.eBSR.fragments.full;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.StockActivity;
import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Comment;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Recipient;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.dialogs.ChoiceDialog;
import org.torvevan.eBSR.dialogs.CommentsDialog;
import org.torvevan.eBSR.sql.AspectDBAdapter;
import org.torvevan.eBSR.sql.CommentDBAdapter;
import org.torvevan.eBSR.sql.DefaultLibrariesDBAdapter;
import org.torvevan.eBSR.sql.ItemDBAdapter;
import org.torvevan.eBSR.sql.ItemPlacesDBAdapter;
import org.torvevan.eBSR.sql.PlaceAspectsDBAdapter;
import org.torvevan.eBSR.sql.PlaceDBAdapter;
import org.torvevan.eBSR.sql.RecipientDBAdapter;
import org.torvevan.eBSR.sql.UserDBAdapter;

public class FullStockFragment extends Fragment {
	
	/**
	 * Each step is one bit, so a step fits in four bits. Each transition constant puts the current
	 * step in the high nibble and the target step in the low one, e.g. ASPECT_TO_FURNITURE = 8 <<
	 * 4 | 2 = 0x82 = 130.
	 */
	public final static int NONE = 1, FURNITURE = 2, PROBLEM = 4, ASPECT = 8;
	public final static int NONE_TO_FURNITURE = (NONE << 4 | FURNITURE);
	public final static int ASPECT_TO_FURNITURE = (ASPECT << 4 | FURNITURE);
	public final static int PROBLEM_TO_FURNITURE = (PROBLEM << 4 | FURNITURE);
	public final static int ASPECT_TO_PROBLEM = (ASPECT << 4 | PROBLEM);

	/**
	 * The step whose list is active. The list click handlers set it to PROBLEM or ASPECT, and
	 * switchMarker sets it to FURNITURE or PROBLEM.
	 */
	private int currentState = NONE;

	/**
	 * Static, so these flags outlive one fragment. Only the state seek bar sets isResolved, and a
	 * complete save() clears both flags.
	 */
	static boolean isNew = false, isResolved = false;

	/**
	 * The last coverage index, 0 to 2, which indexes coverageStringsID and
	 * coverageThumbDrawableId. It is static and a complete save() resets it to 0.
	 */
	private static int coverage = 0;
	private static final int[] coverageStringsID = { R.string.coverage_regie, R.string.coverage_coord,
			R.string.coverage_client };
	/**
	 * Both state arrays are indexed by the state seek bar's progress, so that bar must stay in the
	 * range 0..1.
	 */
	private static final int[] stateStringsID = { R.string.unresolved, R.string.resolved };
	private static final int[] stateThumbDrawableId = { R.drawable.red_thumb, R.drawable.green_thumb };
	private static final int[] coverageThumbDrawableId = { R.drawable.blue400_thumb, R.drawable.blue600_thumb,
			R.drawable.blue800_thumb };

	TextView header;
	TextView nbOnMap;
	TextView nbPics;
	EditText comment;
	EditText priceEntry;
	Button back;
	Button save;
	Button map;
	Button pics;
	Button addComment;
	SeekBar stateSeekBar;
	SeekBar coverageSeekBar;
	TextView stateLabel;
	TextView coverageLabel;
	TextView helpText;
	ListView furnitureList;
	ListView problemList;
	ListView aspectList;
	TextView recipient;
	TextView furnitureLabel;
	TextView problemLabel;
	TextView aspectLabel;
	TextView staticFurnitureLabel;
	TextView staticProblemLabel;
	TextView staticAspectLabel;
	/**
	 * loadTopThreeComments hands these to the comment adapter. The adapter has to reveal each
	 * view, because the views are hidden first.
	 */
	Comment[] topCommentObjects = new Comment[3];
	TextView[] topCommentTextViews = new TextView[3];
	View separatorOne;
	View separatorTwo;

	/**
	 * One blinking animation shared by every label pair. stopAnimations clears it from all six
	 * labels before it starts on a new pair.
	 */
	Animation anim;

	/**
	 * The stock being edited. The same reference is stored as the inventory's current stock, and
	 * updateContent reassigns this field from there.
	 */
	Stock stock;

	ArrayList<String> recip = new ArrayList<String>();

	/**
	 * These lists back the three adapters. They are cleared and refilled in place and then
	 * notifyDataSetChanged is called, so each adapter keeps the same list object.
	 */
	ArrayList<String> furnitures = new ArrayList<String>();
	ArrayList<String> problems = new ArrayList<String>();
	ArrayList<String> aspects = new ArrayList<String>();

	ArrayAdapter<String> furnituresAdapter;
	ArrayAdapter<String> problemsAdapter;
	ArrayAdapter<String> aspectsAdapter;

	/**
	 * Width of the help text, measured after layout and used as the distance that moves the lists
	 * off screen for a new stock.
	 */
	private float width;

	private RelativeLayout priceLayout;

	/**
	 * Read from the user's settings at the end of onCreateView and applied to priceLayout in
	 * onResume, which runs afterwards.
	 */
	private boolean showPrice = true;

	public static FullStockFragment newInstance() {
		return new FullStockFragment();
	}

	/**
	 * Binds the views and resolves which stock is edited and whether it is new. It then locks the
	 * seek bars according to inventory type and wires every listener. A new stock starts on the
	 * furniture step; an existing one has furniture and place locked and starts on the aspect
	 * step.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.fragment_stock, container, false);
		topCommentTextViews[0] = (TextView) view.findViewById(R.id.top3_comment1);
		topCommentTextViews[1] = (TextView) view.findViewById(R.id.top3_comment2);
		topCommentTextViews[2] = (TextView) view.findViewById(R.id.top3_comment3);
		separatorOne = view.findViewById(R.id.top_comment_separator_12);
		separatorTwo = view.findViewById(R.id.top_comment_separator_23);
		header = view.findViewById(R.id.stock_layout_header);
		nbOnMap = view.findViewById(R.id.nb_on_map);
		nbPics = view.findViewById(R.id.nb_pictures);
		comment = view.findViewById(R.id.stock_comment);
		priceEntry = view.findViewById(R.id.price_entry);
		back = view.findViewById(R.id.button_stock_back);
		stateSeekBar = view.findViewById(R.id.stock_state_seekbar);
		coverageSeekBar = view.findViewById(R.id.stock_coverage_seekbar);
		stateLabel = view.findViewById(R.id.stock_state_label);
		coverageLabel = view.findViewById(R.id.stock_coverage_label);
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

		staticFurnitureLabel = view.findViewById(R.id.static_furniture_label);
		staticProblemLabel = view.findViewById(R.id.static_problem_label);
		staticAspectLabel = view.findViewById(R.id.static_aspect_label);


		priceLayout = view.findViewById(R.id.price);
		
		// Falls back to a fresh Stock when the inventory has no current stock; the branches below
		// may replace it again and decide isNew.
		if (MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock() != null) {
			stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
		} else {
			stock = new Stock();
		}

		// State 1 is unresolved, state 0 is resolved
		if(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock() == null){
			// No current stock: a new one is forced unresolved and gets a generated creation date
			// and id, each only if it is empty.
			isNew = true;
			stock = new Stock();
            stock.setState(Stock.STATE_UNRESOLVED);
			if(stock.getCreationDate().isEmpty()) {
				stock.setCreationDate(MainActivity.getManager().generateStockCreationDate());
			}
			if(stock.getId().isEmpty()) {
				stock.setId(MainActivity.getManager().generateStockId());
			}
		}else if(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock() != null && MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getId().isEmpty()) {
            // A current stock whose id is empty also counts as new and gets the same defaults.
            isNew = true;
            stock.setState(Stock.STATE_UNRESOLVED);
            if(stock.getCreationDate().isEmpty()) {
                stock.setCreationDate(MainActivity.getManager().generateStockCreationDate());
            }
            if(stock.getId().isEmpty()) {
                stock.setId(MainActivity.getManager().generateStockId());
            }
		} else if(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock() != null){
			// Any other current stock counts as existing unless its database id is 0.
			stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
			isNew = (stock.getDbId() == 0);
			stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
		} else if(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getFurniture().getType().isEmpty()&&MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getPlace().getName().isEmpty() && !MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().getId().isEmpty()) {
				isNew = true;
				stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
		}

		// Inventory type 0 never allows coverage edits. Type 1 locks both bars only for a new
		// stock. In both types a new stock is forced unresolved.
		if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 0) {
			if (isNew) {
				stateSeekBar.setClickable(false);
				stateSeekBar.setEnabled(false);
                stock.setState(Stock.STATE_UNRESOLVED);
			}
			coverageSeekBar.setClickable(false);
			coverageSeekBar.setEnabled(false);
		} else if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 1) {
			if (isNew) {
				stateSeekBar.setClickable(false);
				stateSeekBar.setEnabled(false);
                stock.setState(Stock.STATE_UNRESOLVED);
				coverageSeekBar.setClickable(false);
				coverageSeekBar.setEnabled(false);
			}
		}

		// The header is filled only for an existing stock: creation date, room name, place name
		// and id, joined by dashes.
		if (!isNew)
			header.setText(stock.getCreationDate() + "- " + stock.getRoom().getName() + " - " + stock.getPlace().getName() + " - " + stock.getId());

		// The stock always takes the inventory's current room. It is then published as the current
		// stock, so updateContent and setDefaultPriceRecipient read this same object.
		stock.setRoom(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom());
		MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);

		stateSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressWarnings("deprecation")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The progress value indexes both the label and the thumb arrays.
				stateLabel.setText(getActivity().getString(stateStringsID[progress]));
				Drawable drawable = getActivity().getResources().getDrawable(stateThumbDrawableId[progress]);
				stateSeekBar.setThumb(drawable);

				// Progress 0 means unresolved with a thumb offset of 0. Progress 1 means resolved
				// with an offset of 60 pixels. isResolved mirrors this for saveStock.
				if (progress == 0) {
					stateSeekBar.setThumbOffset(0);
					isResolved = false;
                    stock.setState(Stock.STATE_UNRESOLVED);
				} else {
					stateSeekBar.setThumbOffset(60);
					isResolved = true;
                    stock.setState(Stock.STATE_RESOLVED);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		coverageSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressWarnings("deprecation")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// User drags and loads from code both go through handleCoverage, so the label,
				// thumb, static coverage and stock stay in step.
				handleCoverage(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});

		map.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opening the map needs all three choices; otherwise a fill-in toast is shown.
				if (stock.getFurniture().getType().isEmpty() || stock.getPlace().getName().isEmpty()
						|| stock.getAspect().getType().isEmpty()) {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.stock_fill),
							Toast.LENGTH_SHORT).show();
				} else {

					// Copies price, comment, state, coverage and recipient from the form into the
					// stock before it is stored.
					saveStock();
					MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);
					int index = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList()
							.indexOf(stock);
					// A stock that is missing from the room list, or has no database id or no uid,
					// is treated as new. A stock flagged as from hesitation is treated as existing
					// whatever the other checks say.
					if (index == -1 || stock.getDbId() == 0 || stock.getUid() == 0)
						isNew = true;
					if (stock.isFromHesitation())
						isNew = false;

					if (isNew) {
						// The stock is created in the database first. The returned object is added
						// to the room list, and the room found by name receives that same list.
						stock = MainActivity.getManager().createStockInDb(MainActivity.getManager().getCurrent(), stock);
						MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().add(stock);
						MainActivity.getManager().getCurrent()
								.getRoomByName(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName())
								.setStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList());
					} else {
						// index was taken before this branch, so the existing entry at that
						// position is replaced; the warning update follows.
						MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().set(index, stock);
						MainActivity.getManager().getCurrent()
								.getRoomByName(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName())
								.setStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList());
						MainActivity.getManager().updateWarningFromStock(stock);
					}
					((StockActivity) getActivity()).changeView(2);
				}
			}
		});

		// Back runs the same save() as the save button, so the same completeness rules apply when
		// leaving.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();

			}
		});

		pics.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stock.getFurniture().getType().isEmpty() || stock.getPlace().getName().isEmpty()
						|| stock.getAspect().getType().isEmpty()) {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.stock_fill),
							Toast.LENGTH_SHORT).show();
				} else {

					// Same as the map button, but it switches to view 3.
					saveStock();
					int index = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList()
							.indexOf(stock);
					if (index == -1 || stock.getDbId() == 0 || stock.getUid() == 0)
						isNew = true;
					if (stock.isFromHesitation())
						isNew = false;

					if (isNew) {
						// Here the list receives the object as it was before createStockInDb, and
						// the field then takes the returned object.
						MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().add(stock);
						stock = MainActivity.getManager().createStockInDb(MainActivity.getManager().getCurrent(), stock);
					} else {
						index = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList()
								.indexOf(stock);
						MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().set(index, stock);
						MainActivity.getManager().updateWarningFromStock(stock);
					}

					((StockActivity) getActivity()).changeView(3);
				}
			}
		});

		// Fades from transparent to opaque in 100 ms and repeats reversed 10 times. That is 11
		// runs of 100 ms, so a label blinks for about 1.1 s.
		anim = new AlphaAnimation(0, 1);
		anim.setDuration(100);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(10);

		stopAnimations();

		// Posting delays this until after layout, when helpText has a width. For a new stock, all
		// three lists slide right by that width and end up GONE.
		helpText.post(new Runnable() {
			
			@Override
			public void run() {
				width = helpText.getWidth();
				
				if (isNew) {
					translationToRight(furnitureList, width, false);
					translationToRight(problemList, width, false);
					translationToRight(aspectList, width, false);
				}
				
			}
		});

		// furnitures is replaced before its adapter is built, so the adapter keeps this list.
		furnitures = generateFurniture(stock.getRoom());

		furnituresAdapter = new ArrayAdapter<>(getActivity(), R.layout.standard_listview_text,
				furnitures);
		furnitureList.setAdapter(furnituresAdapter);
		furnitureList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Picking furniture loads its Item by name, refills the place list from it, slides
				// that list in and makes PROBLEM the current step.
				String selectedFurniture = furnitures.get(position);

				ItemDBAdapter adapter = MainActivity.getManager().getItemAdapter();
				adapter.open();
				stock.setFurniture(adapter.getItemObjectByName(selectedFurniture));
				adapter.close();

				furnitureLabel.setText(selectedFurniture);
				furnitureLabel.setSelected(true);

				problems.clear();
				// generatePlaces also appends the loaded places to the furniture's own place list.
				problems.addAll(generatePlaces(stock.getFurniture()));
				problemsAdapter.notifyDataSetChanged();
				problemList.setVisibility(View.VISIBLE);

				stopAnimations();
				problemLabel.startAnimation(anim);
				staticProblemLabel.startAnimation(anim);
				translationToLeft(problemList, 0, true);
				problemList.smoothScrollToPosition(0);
				currentState = PROBLEM;

				resetUnselectedMarkers();
			}
		});

		problemsAdapter = new ArrayAdapter<>(getActivity(), R.layout.standard_listview_text,
				problems);
		problemList.setAdapter(problemsAdapter);
		problemList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				String selectedProblem = problems.get(position);

				Place newPlace = MainActivity.getManager().getPlaceAdapter().getPlaceObjectByName(selectedProblem);
				stock.setPlace(newPlace);

				problemLabel.setText(selectedProblem);
				problemLabel.setSelected(true);
				aspects.clear();
				// generateAspects reads stock.getPlace(), so the place must be set just above
				// first.
				aspects.addAll(generateAspects(stock.getPlace()));
				aspectsAdapter.notifyDataSetChanged();
				aspectList.setVisibility(View.VISIBLE);

				stopAnimations();
				aspectLabel.startAnimation(anim);
				staticAspectLabel.startAnimation(anim);
				translationToLeft(aspectList, 0, true);
				aspectList.smoothScrollToPosition(0);

				currentState = ASPECT;
				resetUnselectedMarkers();
			}
		});

		aspectsAdapter = new ArrayAdapter<>(getActivity(), R.layout.standard_listview_text,
				aspects);
		aspectList.setAdapter(aspectsAdapter);
		aspectList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Picking an aspect ends the chain. The Aspect is looked up by name, any library
				// default for price and recipient is applied, and updateContent redraws the
				// fields.
				String selectedAspect = aspects.get(position);

                AspectDBAdapter aspectdbAdapter = MainActivity.getManager().getAspectAdapter();
                aspectdbAdapter.open();
                Aspect aspect = aspectdbAdapter.getAspectObjectByName(selectedAspect);
                stock.setAspect(aspect);
                aspectdbAdapter.close();

				aspectLabel.setText(selectedAspect);
				aspectLabel.setSelected(true);
				
				setDefaultPriceRecipient();
				// updateContent reassigns stock from the inventory's current stock before it
				// redraws.
				updateContent();
			}
		});

		furnitureLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Packs the current step with the target. From ASPECT (8) to FURNITURE (2) gives
				// 0x82, which is ASPECT_TO_FURNITURE. Pairs without a case in switchMarker, such
				// as FURNITURE to FURNITURE (0x22), do nothing.
				int switchMarker = (currentState << 4 | FURNITURE);
				switchMarker(switchMarker);
			}
		});
		staticFurnitureLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int switchMarker = (currentState << 4 | FURNITURE);
				switchMarker(switchMarker);
			}
		});
		problemLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// From ASPECT this gives 0x84, ASPECT_TO_PROBLEM. From FURNITURE or PROBLEM no
				// case matches.
				int switchMarker = (currentState << 4 | PROBLEM);
				switchMarker(switchMarker);
			}
		});
		staticProblemLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int switchMarker = (currentState << 4 | PROBLEM);
				switchMarker(switchMarker);
			}
		});

		// For an existing stock, furniture and place are shown dimmed to 0.3 alpha and are not
		// clickable. Only the aspect list is shown, scrolled to the saved aspect's position.
		if (!isNew) {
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

			aspects.clear();
			aspects.addAll(generateAspects(stock.getPlace()));
			aspectsAdapter.notifyDataSetChanged();
			// indexOf gives -1 when the saved aspect type is not among the generated names.
			aspectList.smoothScrollToPosition(aspects.indexOf(stock.getAspect().getType()));
			aspectList.setVisibility(View.VISIBLE);

			currentState = ASPECT;

			stopAnimations();

			aspectLabel.startAnimation(anim);
			staticAspectLabel.startAnimation(anim);


			if (stock.getAspect() != null)
				aspectLabel.setText(stock.getAspect().getType());
			if (stock.getRecipient() != null)
				recipient.setText(stock.getRecipient().getName());
			handleCoverage(stock.getCoverage());
			priceEntry.setText(String.valueOf(stock.getPrice()));
			comment.setText(stock.getComment());
			
			// When the library holds a default for this combination, it replaces the loaded
			// recipient and price. When it holds none, they stay as saved.
			setDefaultPriceRecipient();

		} else {
			// A new stock starts on the furniture step with its label pair blinking.
			stateSeekBar.setClickable(false);
            stock.setState(Stock.STATE_UNRESOLVED);
			stopAnimations();

			furnitureLabel.startAnimation(anim);
			staticFurnitureLabel.startAnimation(anim);
			resetUnselectedMarkers();
		}

		recipient.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives the sorted names, including the placeholder when the table
				// is empty, plus the recipient view and the stock.
				ArrayList<String> recipients = generateRecipients();
				ChoiceDialog choiceDialog = new ChoiceDialog(getActivity(), recipients, getResources().getString(
						R.string.stock_recipient_choice), recipient, null, stock);
				choiceDialog.show();
			}
		});

		addComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The top three comments are reloaded when this dialog closes, as well as on every
				// resume.
				CommentsDialog comDiag = new CommentsDialog(getActivity(), comment);
				comDiag.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						loadTopThreeComments();
					}
				});
				comDiag.show();
			}
		});
		

		// Redraws from the current stock. For inventory type 1, price and coverage are written to
		// the views once more afterwards.
		updateContent();
		if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 1) {
			priceEntry.setText(String.valueOf(stock.getPrice()));
			handleCoverage(stock.getCoverage());
		}

		// open() returns the adapter, so the query is chained on its result.
		UserDBAdapter userDBAdapter = MainActivity.getManager().getUserAdapter().open();
		showPrice = userDBAdapter.shouldShowPrice(MainActivity.getManager().getUsername());
		userDBAdapter.close();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		loadTopThreeComments();
		// Applied here because showPrice is only read at the end of onCreateView.
		priceLayout.setVisibility(showPrice ? View.VISIBLE : View.GONE);
	}	

	/**
	 * index must be 0..2 because it indexes both coverage arrays. The thumb offset is 0 at the
	 * left end, the full thumb width at the right end, and half the width in the middle; e.g. a 40
	 * px thumb at index 1 gets an offset of 20. The index is also kept in the static coverage
	 * field and, if a stock exists, in the stock.
	 */
	public void handleCoverage(int index) {
		coverageLabel.setText(getActivity().getString(coverageStringsID[index]));
		Drawable drawable = getActivity().getResources().getDrawable(coverageThumbDrawableId[index]);
		coverageSeekBar.setThumb(drawable);
		coverage = index;
		if (drawable != null) {
			int offset = 0;
			if (index == 0)
				offset = 0;
			else if (index == coverageThumbDrawableId.length - 1)
				offset = drawable.getIntrinsicWidth();
			else
				offset = drawable.getIntrinsicWidth() / 2;
			coverageSeekBar.setThumbOffset(offset);
		}
		if (stock != null)
			stock.setCoverage(coverage);
	}

	/**
	 * If all three choices are empty, the current stock is cleared and view 0 is shown. If all
	 * three are set, the stock is stored. Any other mix shows the fill-in toast; when all are
	 * empty, the second test also fails, so the toast follows the view change.
	 */
	private void save() {
		if (stock.getFurniture().getType().isEmpty() && stock.getPlace().getName().isEmpty()
				&& stock.getAspect().getType().isEmpty()) {
			MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(null);
			((StockActivity) getActivity()).changeView(0);
		}
		if (!stock.getFurniture().getType().isEmpty() && !stock.getPlace().getName().isEmpty()
				&& !stock.getAspect().getType().isEmpty()) {
			saveStock();

			int index = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().indexOf(stock);
			// Same new-or-existing rule as the map and pictures buttons.
			if(index == -1 || stock.getDbId() == 0 || stock.getUid() == 0) isNew = true;

			if(stock.isFromHesitation()) isNew = false;
			
			if (isNew) {
				MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().add(stock);
				stock = MainActivity.getManager().createStockInDb(MainActivity.getManager().getCurrent(), stock);
			} else {
				index = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList()
						.indexOf(stock);
				MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList().set(index, stock);
				MainActivity.getManager().updateWarningFromStock(stock);
			}
			// Positions are saved only after the stock has been created or replaced in the room
			// list.
			MainActivity.getManager().savePositions(stock);
			// Clearing the current stock and the static flags lets the next fragment start as a
			// new entry on the furniture step.
			MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(null);
			coverage = 0;
			isNew = false;
			isResolved = false;
			((StockActivity) getActivity()).changeView(0);
		} else {
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.stock_fill),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void stopAnimations() {
		// Every label in all three pairs is cleared, including ones that are not blinking.
		furnitureLabel.clearAnimation();
		staticFurnitureLabel.clearAnimation();
		problemLabel.clearAnimation();
		staticProblemLabel.clearAnimation();

		aspectLabel.clearAnimation();
		staticAspectLabel.clearAnimation();
	}

	// The argument encodes the transition as (current state << 4 | target state)
	private void switchMarker(int switchMarker) {
		// Only four transitions have cases. Going back to furniture clears the place, and from the
		// aspect step also the aspect; their labels are emptied and their lists slide right and
		// end GONE. The target list is then made visible and scrolled to the top.
		switch (switchMarker) {
		case NONE_TO_FURNITURE:
			currentState = FURNITURE;
			resetUnselectedMarkers();
			furnitureLabel.setText("");
			stopAnimations();
			furnitureLabel.startAnimation(anim);
			staticFurnitureLabel.startAnimation(anim);
			// Only this case moves the furniture list back to its untranslated position; the other
			// cases only make it visible.
			translationToLeft(furnitureList, 0, true);
			furnitureList.setVisibility(View.VISIBLE);
			furnitureList.smoothScrollToPosition(0);
			break;

		case PROBLEM_TO_FURNITURE:
			stock.setPlace(new Place());
			problemLabel.setText("");
			// Slides the list right by its own width; when the animation ends it is set to GONE.
			translationToRight(problemList, problemList.getWidth(), false);
			
			currentState = FURNITURE;
			resetUnselectedMarkers();
			furnitureLabel.setText("");
			stopAnimations();
			furnitureLabel.startAnimation(anim);
			staticFurnitureLabel.startAnimation(anim);
			furnitureList.setVisibility(View.VISIBLE); 
			furnitureList.smoothScrollToPosition(0);
			break;
		case ASPECT_TO_FURNITURE:
			stock.setAspect(new Aspect());
			stock.setPlace(new Place());
			aspectLabel.setText("");
			translationToRight(aspectList, aspectList.getWidth(), false);
			translationToRight(problemList, problemList.getWidth(), false);

			problemLabel.setText("");
			
			currentState = FURNITURE;
			resetUnselectedMarkers();
			furnitureLabel.setText("");
			stopAnimations();
			furnitureLabel.startAnimation(anim);
			staticFurnitureLabel.startAnimation(anim);
			furnitureList.setVisibility(View.VISIBLE);
			furnitureList.smoothScrollToPosition(0);
			break;
		case ASPECT_TO_PROBLEM:
			stock.setAspect(new Aspect());
			aspectLabel.setText("");
			translationToRight(aspectList, aspectList.getWidth(), false);
			
			currentState = PROBLEM;
			resetUnselectedMarkers();
			problemLabel.setText("");
			stopAnimations();
			problemLabel.startAnimation(anim);
			staticProblemLabel.startAnimation(anim);
			problemList.setVisibility(View.VISIBLE); 
			problemList.smoothScrollToPosition(0);
			break;
		}
	}

	/**
	 * All six labels first get the green border. Then the current step's pair gets the gray border
	 * and its label full opacity. NONE matches no case, so every label stays green.
	 */
	private void resetUnselectedMarkers() {
		furnitureLabel.setBackgroundResource(R.drawable.marker_border_green);
		staticFurnitureLabel.setBackgroundResource(R.drawable.marker_border_green);

		problemLabel.setBackgroundResource(R.drawable.marker_border_green);
		staticProblemLabel.setBackgroundResource(R.drawable.marker_border_green);
		
		aspectLabel.setBackgroundResource(R.drawable.marker_border_green);
		staticAspectLabel.setBackgroundResource(R.drawable.marker_border_green);

		switch (currentState) {
		case FURNITURE:
			furnitureLabel.setAlpha(1);
			furnitureLabel.setBackgroundResource(R.drawable.marker_border_gray);
			staticFurnitureLabel.setBackgroundResource(R.drawable.marker_border_gray);
			break;
		case PROBLEM:
			problemLabel.setAlpha(1);
			problemLabel.setBackgroundResource(R.drawable.marker_border_gray);
			staticProblemLabel.setBackgroundResource(R.drawable.marker_border_gray);

			break;
		case ASPECT:
			aspectLabel.setAlpha(1);
			aspectLabel.setBackgroundResource(R.drawable.marker_border_gray);
			staticAspectLabel.setBackgroundResource(R.drawable.marker_border_gray);
			break;
		}
	}

	/**
	 * Moves the view to -value on the x axis, so 0 returns it to its untranslated position, and
	 * sets VISIBLE or GONE when the animation ends. The listener is set on the view's shared
	 * animator, so it replaces any listener set there before.
	 */
	private void translationToLeft(final View view, float value, final boolean visible) {
		view.animate().translationX(value * -1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});

	}

	/**
	 * Moves the view right by value pixels and sets VISIBLE or GONE when the animation ends.
	 */
	private void translationToRight(final View view, float value, final boolean visible) {
		view.animate().translationX(value).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	/**
	 * Looks up a default row for the furniture, place and aspect uids. A found row always copies
	 * its price, and copies its recipient only when recipient_id is nonzero. Both go to the stock
	 * field and to the inventory's current stock. The field's price is read as a long and the
	 * current stock's as a float.
	 */
	private void setDefaultPriceRecipient() {
		DefaultLibrariesDBAdapter defaultLibs = MainActivity.getManager().getDefaultLibrariesAdapter();
		defaultLibs.open();
		Cursor c = defaultLibs.searchCouple(stock.getFurniture().getUid(), stock.getPlace().getUid(), stock.getAspect().getUid());
		
		if (c != null && c.getCount() > 0) {
			Log.d("DLBA", "Got a couple");
			long recipientId = c.getLong(c.getColumnIndex("recipient_id"));
			RecipientDBAdapter recipientDBAdapter = MainActivity.getManager().getRecipientAdapter();
			recipientDBAdapter.open();				
			
			if (recipientId != 0) {
				stock.setRecipient(recipientDBAdapter.getRecipientObjectByUid(recipientId));
			}
			stock.setPrice(c.getLong(c.getColumnIndex("price")));
		
			// The current stock is written separately because the stock field can hold a different
			// object after createStockInDb.
			if (MainActivity.getManager().getCurrent() != null) {
				if (recipientId != 0) {
					MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().setRecipient(
							recipientDBAdapter.getRecipientObjectByUid(recipientId));
				}
				MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().setPrice(
						c.getFloat(c.getColumnIndex("price")));
			}

			recipientDBAdapter.close();
		} else if (isNew) {
			// With no default found, a new stock's recipient is cleared and its price is 0.
			stock.setRecipient(new Recipient());
			stock.setPrice(0);
		}
		if (c != null)
			c.close();
		defaultLibs.close();
	}

	/**
	 * Fills an empty room's item list through the manager, then returns the item types in list
	 * order, unsorted.
	 */
	public ArrayList<String> generateFurniture(Room room) {
		if(room.getItemList().isEmpty()) {
			MainActivity.getManager().fillRoomWithItems(room);
			
		}
		ArrayList<String> ret = new ArrayList<String>();
		for(Item i : room.getItemList()) {
			ret.add(i.getType());
		}
		return ret;
	}

	/**
	 * Walks the item-to-place rows for the item's database id and loads each place. Each place is
	 * appended to the furniture's place list and its name is returned. Callers pass
	 * stock.getFurniture(), which is the same list the places are added to.
	 */
	public ArrayList<String> generatePlaces(Item item) {

		ArrayList<String> ret = new ArrayList<String>();

		PlaceDBAdapter placeAdapter = MainActivity.getManager().getPlaceAdapter();
		ItemPlacesDBAdapter itemPlacesAdapter = MainActivity.getManager().getItemPlaceAdapter();

		placeAdapter.open();
		itemPlacesAdapter.open();

		Cursor c = itemPlacesAdapter.getPlaceByItemId(item.getDbId());
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Cursor cc = placeAdapter.getPlaceByDbId(c.getLong(c.getColumnIndex("place_id")));
				if (cc != null && cc.getCount() > 0) {
					Place p = placeAdapter.getPlaceObjectByDbId(cc.getLong(cc.getColumnIndex("id")));
					stock.getFurniture().getPlaceList().add(p);
					ret.add(p.getName());
				}
				// Each row's place cursor is closed inside the loop.
				cc.close();
				c.moveToNext();
			}
		}
		c.close();
		itemPlacesAdapter.close();
		placeAdapter.close();

		// The Place list is sorted by name, matching the order of the sorted strings below.
		Collections.sort(stock.getFurniture().getPlaceList(), new Comparator<Place>() {
			@Override
			public int compare(Place place1, Place place2)
			{
				return place1.getName().compareTo(place2.getName());
			}
		});

		Collections.sort(ret);

		return ret;
	}

	/**
	 * Uses the place's cached aspects when it has any. Otherwise, if the place has a database id
	 * above 0, the aspects are loaded and cached on it. If not, only the placeholder string is
	 * returned. The lookup reads stock.getPlace(); the place argument is only checked for null.
	 */
	public ArrayList<String> generateAspects(Place place) {
		ArrayList<String> ret = new ArrayList<String>();

		if(!stock.getPlace().getAspectList().isEmpty()) {
			for(Aspect a : stock.getPlace().getAspectList()) {
				ret.add(a.getType());
			}
		} else {
			if(stock.getPlace().getDbId() > 0 && place != null) {
			AspectDBAdapter aspectAdapter = MainActivity.getManager().getAspectAdapter();
			PlaceAspectsDBAdapter aspectPlacesAdapter = MainActivity.getManager().getPlaceAspectAdapter();

			aspectAdapter.open();
			aspectPlacesAdapter.open();

			Cursor c = aspectPlacesAdapter.getAspectByPlaceId(stock.getPlace().getDbId());
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Cursor cc = aspectAdapter.getAspectByDbId(c.getLong(c.getColumnIndex("aspect_id")));
					if (cc != null && cc.getCount() > 0) {
						Aspect a = aspectAdapter.getAspectObjectByDbId(cc.getLong(cc.getColumnIndex("id")));
						stock.getPlace().getAspectList().add(a);
						ret.add(a.getType());
					}
					cc.close();
					c.moveToNext();
				}
			}
			c.close();
			aspectPlacesAdapter.close();
			aspectAdapter.close();
			Collections.sort(stock.getPlace().getAspectList(), new Comparator<Aspect>() {
				@Override
				public int compare(Aspect aspect1, Aspect aspect2)
				{
					return aspect1.getType().compareTo(aspect2.getType());
				}
			});
			} else {
				ret.add(getResources().getString(R.string.stock_aspect_choice));
			}
		}
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Returns every recipient name, sorted. When the table is empty, the placeholder string is
	 * returned instead; saveStock treats that same string as "no choice".
	 */
	public ArrayList<String> generateRecipients() {
		ArrayList<String> ret = new ArrayList<String>();
		RecipientDBAdapter recipientAdapter = MainActivity.getManager().getRecipientAdapter();
		recipientAdapter.open();

		Cursor c = recipientAdapter.getAllRecipients();
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ret.add(c.getString(c.getColumnIndex("name")));
				c.moveToNext();
			}
		} else {
			ret.add(getResources().getString(R.string.stock_recipient_choice));
		}
		c.close();
		recipientAdapter.close();

		Collections.sort(ret);

		return ret;
	}

	/**
	 * Copies the form into the stock. An empty price entry keeps the stock's price. Commas become
	 * dots and the value is rounded to two decimals: "12,526" becomes 12.526, is formatted as
	 * "12.53" and parses to 12.53. The replace after formatting covers a locale whose
	 * DecimalFormat writes a comma.
	 */
	public void saveStock() {

		if (!priceEntry.getText().toString().isEmpty()) {
			float price;
			try {
				price = Float.parseFloat(priceEntry.getText().toString().replace(',', '.'));
				
				//That string will keep only two numbers beyond decimal point.
				//this will save price in the form of 12.52
				price = Float.parseFloat((new DecimalFormat("#.##")).format(Float.valueOf(priceEntry.getText().toString().replace(',', '.'))).replace(',', '.'));
			} catch (IllegalArgumentException e) {
				// NumberFormatException is an IllegalArgumentException. Text that cannot be
				// parsed, such as "abc", keeps the stock's previous price.
				e.printStackTrace();
				price = (float) stock.getPrice();
			}
			stock.setPrice(price);
		}

		stock.setComment(comment.getText().toString());

		// The state comes only from isResolved, which only the state seek bar sets.
		if (isResolved)
            stock.setState(Stock.STATE_RESOLVED);
		else
            stock.setState(Stock.STATE_UNRESOLVED);

		stock.setCoverage(coverage);

		// The recipient text is looked up by name unless it is empty or the placeholder string.
		if (!recipient.getText().toString().isEmpty()
				&& !recipient.getText().toString().contentEquals(
						MainActivity.getManager().getAct().getResources().getString(R.string.stock_recipient_choice))) {
			String recipientName = recipient.getText().toString();
			RecipientDBAdapter recipientDBAdapter = MainActivity.getManager().getRecipientAdapter();
			recipientDBAdapter.open();
			stock.setRecipient(recipientDBAdapter.getRecipientObjectByName(recipientName));
			recipientDBAdapter.close();
		}

		// When the stock's recipient has a type, it is looked up again by the view's text, and the
		// type is written back to the view.
		if (!stock.getRecipient().getType().isEmpty()) {
			MainActivity.getManager().getRecipientAdapter().open();
			stock.setRecipient(MainActivity.getManager().getRecipientAdapter().getRecipientObjectByName(recipient.getText().toString()));
			MainActivity.getManager().getRecipientAdapter().close();
			recipient.setText(stock.getRecipient().getType());
		}
		stock.setRoom(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom());
	}

	/**
	 * Reassigns stock from the inventory's current stock and redraws. Furniture, place, aspect and
	 * recipient views are only overwritten when the stock's value is non-empty. A null comment is
	 * normalised to "".
	 */
	public void updateContent() {
		stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
		if (!stock.getFurniture().getType().isEmpty())
			furnitureLabel.setText(stock.getFurniture().getType());
		if (!stock.getPlace().getName().isEmpty())
			problemLabel.setText(stock.getPlace().getName());
		if (!stock.getAspect().getType().isEmpty())
			aspectLabel.setText(stock.getAspect().getType());
		if (!stock.getRecipient().getType().isEmpty())
			recipient.setText(stock.getRecipient().getType());

		if (stock.getComment() == null) {
			stock.setComment("");
			comment.setText("");
		} else {
			comment.setText(stock.getComment());
		}
		handleCoverage(stock.getCoverage());

        // Progress is 1 if either the stock is resolved or isResolved is set. setProgress calls
        // the listener only when the value changes, and the offset is then forced to 0.
        if(stock.getState() != Stock.STATE_RESOLVED && !isResolved) {
            stateSeekBar.setProgress(0);
        } else {
            stateSeekBar.setProgress(1);
            stateSeekBar.setThumbOffset(0);
        }
		priceEntry.setText(String.valueOf(stock.getPrice()));
		// The counters show how many pin positions and pictures the stock holds.
		int nb = stock.getPins().getPositions().size();

		nbOnMap.setText(String.valueOf(nb));
		nbPics.setText(String.valueOf(stock.getPictures().size()));
	}

	/**
	 * Hides the three comment views and both separators and empties the array, then lets the
	 * comment adapter fill them. The comment field is passed along to the adapter.
	 */
	private void loadTopThreeComments() {
		Log.d("TOP3", "Load top 3 comments");
		CommentDBAdapter adapter = MainActivity.getManager().getCommentAdapter().open();
		topCommentTextViews[0].setVisibility(View.GONE);
		topCommentTextViews[1].setVisibility(View.GONE);
		topCommentTextViews[2].setVisibility(View.GONE);
		separatorOne.setVisibility(View.GONE);
		separatorTwo.setVisibility(View.GONE);
		Arrays.fill(topCommentObjects, null);
		adapter.fillTopThreeComments(topCommentObjects, topCommentTextViews, separatorOne, separatorTwo, comment);
		adapter.close();
	}
}
