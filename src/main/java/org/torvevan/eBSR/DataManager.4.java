/*
 * Rebuilds Stock objects from database rows through one adapter per table, and refreshes the
 * assessments of an inventory. A stock is assembled from a hesitation row, its warning row and its
 * resolution row, then filled with furniture, place, aspect, recipient, image paths, pin positions
 * and, when a room is filled, extra fields. resetStock opens its adapters, does one lookup and
 * closes them again. fillRoomWithStock opens none of the shared adapters, and it fills a room only
 * once before marking it filled. updateAssessments walks the assessments of an inventory and
 * refreshes each one by its row id.
 */
package org.torvevan.eBSR;
import android.database.Cursor;
import android.graphics.PointF;
import android.util.Pair;
import java.util.ArrayList;

import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.ExtraField;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Pin;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.sql.AspectDBAdapter;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.CustomValuesDBAdapter;
import org.torvevan.eBSR.sql.ExtraFieldsDBAdapter;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.sql.ItemDBAdapter;
import org.torvevan.eBSR.sql.PlaceDBAdapter;
import org.torvevan.eBSR.sql.PositionDBAdapter;
import org.torvevan.eBSR.sql.RecipientDBAdapter;
import org.torvevan.eBSR.sql.ResolutionDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

	/**
	 * One adapter per table, shared by all methods. resetStock and updateAssessments open and
	 * close the adapters they use, while fillRoomWithStock uses them in whatever state the caller
	 * left them.
	 */
	private PlaceDBAdapter placeAdapter;
	private ItemDBAdapter itemAdapter;
	
	private AssessmentDBAdapter assessmentAdapter;
	private WarningDBAdapter warningAdapter;
	private PositionDBAdapter positionAdapter;
	private ResolutionDBAdapter resolutionAdapter;
	private HesitationImagesDBAdapter hesitationImageAdapter;
	private HesitationDBAdapter hesitationAdapter;
	private RecipientDBAdapter recipientAdapter;
	private AspectDBAdapter aspectAdapter;
	private ImageDBAdapter imageAdapter;
	private CustomValuesDBAdapter customValuesDBAdapter;
	
	/**
	 * Public key constant. Inside resetStock the parameter named stock hides it, so every stock
	 * there means the argument.
	 */
	public static final String stock = "stockHelp";
	
	/**
	 * Rebuilds a Stock object from the information stored in the database
	 * @param stock the stock to reset
	 * @return the Stock object reset
	 */
	public Stock resetStock(Stock stock){ 
		// Starts from a fresh Stock, so the result keeps only what is copied or read below. If the
		// uid is not positive, the stock comes back empty. If the warning, hesitation or
		// resolution is missing, it comes back holding only the uid, dbId and room.
		Stock _stock = new Stock();
		
		// Opens every adapter used below; customValuesDBAdapter is not among them. Each one is
		// closed again at the end, whichever branch ran.
		hesitationAdapter.open();
		assessmentAdapter.open();
		itemAdapter.open();
		placeAdapter.open();
		warningAdapter.open();
		aspectAdapter.open();
		positionAdapter.open();
		recipientAdapter.open();
		resolutionAdapter.open();
		imageAdapter.open();
		hesitationImageAdapter.open();
		
		// Only a stock with a positive uid is looked up; a uid of zero or below returns the empty
		// Stock.
		if(stock.getUid() > 0){
			_stock.setUid(stock.getUid());
			_stock.setDbId(stock.getDbId());
			_stock.setRoom(stock.getRoom());
						
			// The warning row is found by the stock's dbId, and the hesitation is found by the
			// stock's string id, which is matched against the hesitation's reference.
			Cursor warningCursor = warningAdapter.getWarningByDbId(stock.getDbId());
			if(warningCursor != null && warningCursor.getCount() > 0){
				Cursor hesitationCursor = hesitationAdapter.getHesitationByRef(stock.getId());
				if(hesitationCursor != null && hesitationCursor.getCount() > 0) {
					// The resolution is reached through the hesitation's resolution_id. Everything
					// below, including the state, is filled only when that resolution exists.
					Cursor resoCursor = resolutionAdapter.getResolutionByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id")));
					if(resoCursor != null && resoCursor.getCount()>0){
						_stock.setState(resoCursor.getInt(resoCursor.getColumnIndex("value_of")));
						long hesitationID = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
						// dbId and uid are overwritten with the warning row's values, so the
						// result points at the warning row even if the argument's copies differed.
						_stock.setDbId(warningCursor.getLong(warningCursor.getColumnIndex("id")));
						_stock.setUid(warningCursor.getLong(warningCursor.getColumnIndex("uid")));
						_stock.setId(hesitationCursor.getString(hesitationCursor.getColumnIndex("reference")));
		
						// The creation date is worked out from the reference string by
						// getCreateDateFromId rather than read from a column.
						_stock.setCreationDate(DataManager.getCreateDateFromId(_stock.getId()));
						
						long idFurniture = hesitationCursor.getLong(hesitationCursor.getColumnIndex("furniture_id"));
						// Place comes from the hesitation's item_id column, while the aspect comes
						// from the warning row, not the hesitation.
						long idPlace = hesitationCursor.getLong(hesitationCursor.getColumnIndex("item_id"));
						long idAspect = warningCursor.getLong(warningCursor.getColumnIndex("aspect_id"));
							
						_stock.setComment(warningCursor.getString(warningCursor.getColumnIndex("comment")));
						// A comment stored as the literal text "null" becomes an empty comment.
						if(_stock.getComment().contentEquals("null")){
							_stock.setComment("");
						}
						
						Item furniture = itemAdapter.getItemObjectByDbId(idFurniture);
						Place place = placeAdapter.getPlaceObjectByDbId(idPlace);
						Aspect aspect = aspectAdapter.getAspectObjectByDbId(idAspect);
						
						// A lookup that returns null leaves the Stock's own default in place.
						if(furniture != null) _stock.setFurniture(furniture);
						if(place != null) _stock.setPlace(place);
						if(aspect != null){
							_stock.setAspect(aspect);
						}
							
						_stock.setPrice(warningCursor.getFloat(warningCursor.getColumnIndex("price")));
						_stock.setCoverage(warningCursor.getInt(warningCursor.getColumnIndex("coverage")));
						
						// Images are linked through a join table. Each hesitation-image row gives
						// an image_id, which is then resolved to a path. A path already in the
						// list is skipped, so two links to the same image add it only once.
						Cursor imageCursor = hesitationImageAdapter.getImageByHesitationId(hesitationID);
						if(imageCursor != null && imageCursor.getCount() > 0) {
							imageCursor.moveToFirst();
							while(!imageCursor.isAfterLast()){
								
								long idImage = imageCursor.getLong(imageCursor.getColumnIndex("image_id"));
									
								Cursor cursorImage = imageAdapter.getImageByDbId(idImage);
								if(cursorImage != null && cursorImage.getCount() > 0){
									String path = cursorImage.getString(cursorImage.getColumnIndex("path"));
									if(!_stock.getPictures().contains(path)){
										_stock.getPictures().add(path);
									}
								}
		
								// The per-image cursor is closed inside the loop, so no lookup
								// cursor is left open from one iteration to the next.
								if(cursorImage != null && !cursorImage.isClosed()){
									cursorImage.close();
								}
								imageCursor.moveToNext();
							}
							if(!imageCursor.isClosed()){
								imageCursor.close();
							}
						}
						// Also closes the cursor when it had no rows and the block above never
						// ran.
						if(imageCursor != null){
							imageCursor.close();
						}
		
						
						// A stored recurring value of 0 marks the stock as recurring. Any other
						// value, such as 1, marks it as not recurring.
						if(warningCursor.getInt(warningCursor.getColumnIndex("recurring")) == 0){
							_stock.setRecurring(true);
						}else{
							_stock.setRecurring(false);
						}
							// All position rows of the hesitation go into one Pin. Each row
							// becomes a Position made from its row id, its uid and a point read
							// from integer columns, so x=120 and y=45 give PointF(120.0, 45.0).
							// With no rows, setPins is never called and the stock keeps its
							// default pins.
							Cursor positionCursor = positionAdapter.getPositionByHesitationId(hesitationID);
							Pin pin = new Pin();
							
							if(positionCursor != null && positionCursor.getCount()>0){
								positionCursor.moveToFirst();
								while(!positionCursor.isAfterLast()){
													
									PointF pointTmp = new PointF(0, 0);
									if(positionCursor != null && positionCursor.getCount()>0){
										pointTmp.x = positionCursor.getInt(positionCursor.getColumnIndex("x"));
										pointTmp.y = positionCursor.getInt(positionCursor.getColumnIndex("y"));
											
										pin.getPositions().add(new Position(positionCursor.getLong(positionCursor.getColumnIndex("id")),
												positionCursor.getLong(positionCursor.getColumnIndex("uid")),
												pointTmp));
									}
									positionCursor.moveToNext();
								}
								if(!positionCursor.isClosed()){
									positionCursor.close();
								}
								
								_stock.setPins(pin);
							}
					
						//recipient
						long idRecipient = hesitationCursor.getLong(hesitationCursor.getColumnIndex("recipient_id"));
						// The recipient lookup result is set directly, without the null check used
						// for furniture, place and aspect.
						_stock.setRecipient(recipientAdapter.getRecipientObjectByDbId(idRecipient));
						
					}
					
					if(resoCursor != null && !resoCursor.isClosed()){
						resoCursor.close();
					}
				}
					
				if(hesitationCursor != null && !hesitationCursor.isClosed()){
					hesitationCursor.close();
				}
				
			}
			
			if(warningCursor != null && !warningCursor.isClosed()){
				warningCursor.close();
			}
		}
		// Every adapter opened at the start is closed here, though not in the same order.
		positionAdapter.close();
		aspectAdapter.close();
		
		hesitationAdapter.close();
		itemAdapter.close();
		recipientAdapter.close();
		placeAdapter.close();
		resolutionAdapter.close();
		warningAdapter.close();
		assessmentAdapter.close();
		imageAdapter.close();
		hesitationImageAdapter.close();
		
		return _stock;
	}
	
	/**
	 * Builds a room's stock list once: a room already marked filled is returned unchanged.
	 * Otherwise each hesitation of the room is checked against the given assessment, and the
	 * qualifying ones are turned into Stock objects. Unlike resetStock, this method neither opens
	 * nor closes the shared adapters.
	 */
	public Room fillRoomWithStock(Event event, Room room, long inventoryId, long assessmentID) {
		ArrayList<Stock> stockListTmp = new ArrayList<Stock>();
		
		if(!room.isFilled()){
			// Hesitations are matched by the room's dbId.
			Cursor hesitationCursor = hesitationAdapter.getHesitationByRoomId(room.getDbId());
			if(hesitationCursor != null && hesitationCursor.getCount() > 0){
				
				//stock loop
				hesitationCursor.moveToFirst();
				while(!hesitationCursor.isAfterLast()){

					long hesitationID = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
					long hesitationUID = hesitationCursor.getLong(hesitationCursor.getColumnIndex("uid"));
					
					// The warning must belong to both this hesitation and the given assessment. A
					// hesitation with no warning for that assessment yields no stock.
					Cursor warningCursor = warningAdapter.getWarningByHesitationAssessment(hesitationID, assessmentID);
					
					Cursor resoCursor = resolutionAdapter.getResolutionByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id")));
					if(resoCursor != null && resoCursor.getCount()>0 && resoCursor.moveToFirst()){
						
						if(warningCursor != null && warningCursor.getCount() > 0 && warningCursor.moveToFirst()){
							
							// Only hesitations whose resolution value_of is 1 become stocks; all
							// others are skipped. Before the stock is built, the hesitation row is
							// written back with the current day and the ids it already had, plus
							// the fixed values 0 and 1 in the two remaining positions.
							if(resoCursor.getInt(resoCursor.getColumnIndex("value_of")) == 1){
								hesitationAdapter.updateHesitation(	hesitationCursor.getLong(hesitationCursor.getColumnIndex("id")), 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("uid")), 
																			getCurrentDay(), 
																			0, 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("room_id")), 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("item_id")),  
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("furniture_id")),  
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id")), 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("aspect_id")), 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("recipient_id")), 
																			1);
								
								// Built the same way as in resetStock, except that the room comes
								// from the argument and no state is set.
								Stock stockTmp = new Stock();
								stockTmp.setRoom(room);
								stockTmp.setDbId(warningCursor.getLong(warningCursor.getColumnIndex("id")));
								stockTmp.setUid(warningCursor.getLong(warningCursor.getColumnIndex("uid")));
								stockTmp.setId(hesitationCursor.getString(hesitationCursor.getColumnIndex("reference")));
								
								stockTmp.setCreationDate(DataManager.getCreateDateFromId(stockTmp.getId()));
								
								long idFurniture = hesitationCursor.getLong(hesitationCursor.getColumnIndex("furniture_id"));
								long idPlace = hesitationCursor.getLong(hesitationCursor.getColumnIndex("item_id"));
								long idAspect = warningCursor.getLong(warningCursor.getColumnIndex("aspect_id"));
								
								stockTmp.setComment(warningCursor.getString(warningCursor.getColumnIndex("comment")));
								if(stockTmp.getComment().contentEquals("null")){
									stockTmp.setComment("");
								}
								
								Item _furniture = itemAdapter.getItemObjectByDbId(idFurniture);
								Place _place = placeAdapter.getPlaceObjectByDbId(idPlace);
								Aspect _aspect = aspectAdapter.getAspectObjectByDbId(idAspect);
								
								
								if(_furniture != null){
									stockTmp.setFurniture(_furniture);
								}
								
								if(_place != null){
									stockTmp.setPlace(_place);
								}
								
								if(_aspect != null){
									stockTmp.setAspect(_aspect);
									System.out.println("Filling room with aspect "+_aspect.getType());
								}
								stockTmp.setPrice(warningCursor.getFloat(warningCursor.getColumnIndex("price")));
								stockTmp.setCoverage(warningCursor.getInt(warningCursor.getColumnIndex("coverage")));
								
								/*
								 * Loading hesitation images
								 */
								Cursor imageCursor = hesitationImageAdapter.getImageByHesitationId(hesitationID);
								if(imageCursor != null && imageCursor.getCount() > 0 && imageCursor.moveToFirst()){
									imageCursor.moveToFirst();
									while(!imageCursor.isAfterLast()) {
										
										long idImage = imageCursor.getLong(imageCursor.getColumnIndex("image_id"));
										
										Cursor cursorImage = imageAdapter.getImageByDbId(idImage);
										if(cursorImage != null && cursorImage.getCount() > 0){
											String path = cursorImage.getString(cursorImage.getColumnIndex("path"));
											if(!stockTmp.getPictures().contains(path)){
												stockTmp.getPictures().add(path);
											}
										}

										if(cursorImage != null && !cursorImage.isClosed()){
											cursorImage.close();
										}
										imageCursor.moveToNext();
									}
									
									if(!imageCursor.isClosed()){
										imageCursor.close();
									}
								}
								if(imageCursor != null){
									imageCursor.close();
								}

								
								if(warningCursor.getInt(warningCursor.getColumnIndex("recurring")) == 0){
									stockTmp.setRecurring(true);
								}else{
									stockTmp.setRecurring(false);
								}
									Cursor positionCursor = positionAdapter.getPositionByHesitationId(hesitationID);
									Pin pin = new Pin();
									
									if(positionCursor != null && positionCursor.getCount()>0){
										positionCursor.moveToFirst();
										while(!positionCursor.isAfterLast()){
											
											PointF pointTmp = new PointF(0, 0);
											if(positionCursor != null && positionCursor.getCount()>0){
												pointTmp.x = positionCursor.getInt(positionCursor.getColumnIndex("x"));
												pointTmp.y = positionCursor.getInt(positionCursor.getColumnIndex("y"));
												
												pin.getPositions().add(new Position(positionCursor.getLong(positionCursor.getColumnIndex("id")),
													positionCursor.getLong(positionCursor.getColumnIndex("uid")),
													pointTmp));
											}
											positionCursor.moveToNext();
										}
										if(!positionCursor.isClosed()){
											positionCursor.close();
										}
										
										stockTmp.setPins(pin);
									}
									
									if(positionCursor != null){
										positionCursor.close();
									}
							
								//recipient
								long idRecipient = hesitationCursor.getLong(hesitationCursor.getColumnIndex("recipient_id"));
								stockTmp.setRecipient(recipientAdapter.getRecipientObjectByDbId(idRecipient));
								
								/*
								 * load the extraFields
								 */
								long idExtraField;
								// Custom values are keyed by the hesitation's uid, not by its id
								// as images and positions are.
								Cursor customFieldCursor = customValuesDBAdapter.getCustomValueByHesitationId(hesitationUID);
								if(customFieldCursor != null && customFieldCursor.getCount() > 0){
									customFieldCursor.moveToFirst();
									while(!customFieldCursor.isAfterLast()){
										idExtraField = customFieldCursor.getLong(customFieldCursor.getColumnIndex("extra_field_id"));
										
										// The extra-field adapter comes from the MainActivity
										// manager and is opened again for each custom value.
										ExtraFieldsDBAdapter extraFieldDBAdapter = MainActivity.getManager().getExtraFieldsAdapter();
										extraFieldDBAdapter.open();
										
										Cursor fieldCursor = extraFieldDBAdapter.getExtraFieldByUid(idExtraField);
										if(fieldCursor != null && fieldCursor.getCount() > 0){
											
											//on recupere le champ name
											fieldCursor.moveToFirst();
											
											// The name column holds a JSON object keyed by locale.
											// With locale en, {"en":"Colour"} gives Colour, and a
											// missing key gives "error getting name". Text that is
											// not valid JSON leaves "JSON error".
											String name = "JSON error";
											JSONObject exJson;
											try {
												exJson = new JSONObject(fieldCursor.getString(fieldCursor.getColumnIndex("name")));
												
												name  = exJson.optString(MainActivity.getManager().getLocale(), "error getting name");
											} catch (JSONException e) {
												/*
												 * do nothing.
												 * keeps the default value 
												 */
											}
											
											ExtraField extraField = new ExtraField();
											extraField.setUid(fieldCursor.getLong(fieldCursor.getColumnIndex("uid")));
											extraField.setName(name);
											// A stored is_primary of 0 means primary, and any
											// other value means not primary.
											extraField.setIsPrimary(fieldCursor.getInt(fieldCursor.getColumnIndex("is_primary")) == 0 ? true : false);
											
											// Each pair links the field to the custom value's type
											// column. Pairs are appended in cursor order.
											Pair<ExtraField, String> pair = new Pair<ExtraField, String>(extraField, customFieldCursor.getString(customFieldCursor.getColumnIndex("type")));
											stockTmp.getExtraFields().add(pair);
											
											extraFieldDBAdapter.close();
										}
										
										if(fieldCursor != null && !fieldCursor.isClosed()){
											fieldCursor.close();
										}
										
										customFieldCursor.moveToNext();
									}
								}
								
								
								// Only stocks that passed the warning, resolution and value_of
								// checks reach the list.
								stockListTmp.add(stockTmp);
							}
							
							if(!warningCursor.isClosed()){
								warningCursor.close();
							}
						}
					}
					
					// Closes the warning cursor also when the resolution check failed and the
					// block above was skipped.
					if(warningCursor != null){
						warningCursor.close();
					}
					
					if(resoCursor != null && !resoCursor.isClosed()){
						resoCursor.close();
					}
					// The loop moves on whether or not this hesitation produced a stock.
					hesitationCursor.moveToNext();
				}
				
			}
			
			if(hesitationCursor != null && !hesitationCursor.isClosed()){
				hesitationCursor.close();
			}
			
			// The new list replaces any earlier one and is reordered by sortStockList. The room is
			// then flagged as filled, so later calls skip all queries. A room with no hesitations
			// still gets an empty list and is flagged.
			room.setStockList(stockListTmp);
			sortStockList(room);
			room.setFilled(true);
		}

		return room;
		
	}
	
	/**
	 * Refreshes all assessments of an inventory
	 * @param inventoryID
	 */
	public void updateAssessments(long inventoryID){
		// Opens the assessment adapter for the whole loop and refreshes each assessment of the
		// inventory by its row id. An inventory with no assessments only opens and closes the
		// adapter.
		assessmentAdapter.open();
		Cursor assessmentCursor = assessmentAdapter.getAssessmentByInventoryId(inventoryID);
		if(assessmentCursor != null && assessmentCursor.getCount() > 0){
			assessmentCursor.moveToFirst();
			while(!assessmentCursor.isAfterLast()){
				assessmentAdapter.refreshAssessment(assessmentCursor.getLong(assessmentCursor.getColumnIndex("id")));
				assessmentCursor.moveToNext();
			}
		}
		
		if(assessmentCursor != null && !assessmentCursor.isClosed()){
			assessmentCursor.close();
		}
		assessmentAdapter.close();
	}
}
