/*
 * Runs a trade screen in one of two modes, chosen by the first constructor argument. In mode 0 it
 * fetches a list of held items, lets the player toggle several of them, checks that they fit the
 * inventory and asks the server to hand them over. In mode 1 it fetches the items that can be sent
 * and sends one item per request. In both modes update moves per frame through load, list,
 * confirm, requesting and result states, and the network answers arrive through the four public
 * setters as flags that update polls. draw renders the same fields for the current mode and state.
 */
package app.roms.trade;

import app.roms.battle.Inventory;
import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.battle.ScriptRunner;
import app.roms.battle.UiUtil;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.Graphics;
import app.roms.view.GameView;

public final class ItemReceiveScene extends GameScene
{
	/**
	 * Index 0 is the option that goes ahead with the request and index 1 returns to the list; the
	 * hit tests and drawChoiceMenu both use this array, so their indices line up.
	 */
	private static final String[] choiceLabels = { "はい", "いいえ" };
	/**
	 * itemCount, itemIds, itemCodes and selected are parallel by row. itemIds are what sendItems
	 * receives, itemCodes drive the display and the inventory check, and selected holds the
	 * toggles.
	 */
	private int itemCount;
	private short[] itemIds;
	private int[] itemCodes;
	private boolean[] selected;
	/**
	 * Set together by setResponseCode and polled in the receive requesting state; both are cleared
	 * just before each request.
	 */
	private boolean responded;
	private int responseCode;
	/**
	 * 1 for success, -1 for a failed request or refusal, -2 and -3 for the matching checkAddItems
	 * results, -4 when nothing is selected and -5 when more than 50 are selected; draw picks its
	 * message from this value.
	 */
	private int resultStatus;
	/**
	 * Parallel send-mode rows: sendIds go to sendItem, while sendCounts holds each row's getItemId
	 * value from Game.state (0 when the lookup fails) and is used as the item code for display.
	 */
	private int sendCount;
	private short[] sendIds;
	private int[] sendCounts;
	/**
	 * Send-mode counterpart of responded and responseCode, set by setResultCode.
	 */
	private boolean resultSet;
	private int resultCode;
	/**
	 * 1 when the last send succeeded and -1 otherwise; it selects the send result message.
	 */
	private int resultKind;
	/**
	 * Page 0 to 2 of the equipment detail panel, driven by switchPage with 3 pages and shown as
	 * "(stage+1)/3" in the title.
	 */
	private int stage = 0;
	private int mode;
	private static final int MODE_RECEIVE = 0;
	private static final int MODE_SEND = 1;
	/**
	 * Shared by both modes; the ST_ constants below are the values it takes.
	 */
	private int state = 0;
	private static final int ST_LOAD = 0;
	private static final int ST_LIST = 1;
	private static final int ST_CONFIRM = 3;
	private static final int ST_REQUESTING = 4;
	private static final int ST_RESULT = 5;
	/**
	 * Highlighted index into choiceLabels on the confirm screen.
	 */
	private int choice = 0;
	/**
	 * True only for the frame in which a drag lands on a choice, because each confirm update
	 * resets it first.
	 */
	private boolean confirmFocused;
	/**
	 * Animation counter that goes 0 to 7; it advances in drawItemList and also feeds the OK cursor
	 * on the result screen.
	 */
	private int cursorFrame = 0;
	/**
	 * loadStatus is 0 while waiting, 1 for success and anything else for failure. loadPhase goes 0
	 * (send request), 1 (wait), 2 (ready) and 3 (failed).
	 */
	private int loadStatus = 0;
	private int loadPhase = 0;
	private int cursor = 0;
	private int scroll = 0;
	/**
	 * Goes false when a drag moves the cursor, and the next press only sets it true again. A
	 * toggle or confirm therefore needs a press on a cell that was already current while armed.
	 */
	private boolean cursorArmed = true;
	/**
	 * Send-mode versions of loadStatus and loadPhase. sendResult keeps the failed load status and
	 * sendError keeps the failed send code, so draw can choose a message.
	 */
	private int sendLoadStatus = 0;
	private int sendPhase = 0;
	private int sendResult = -1;
	private int sendError = -1;
	/**
	 * args[0] must parse as an int. Values other than 0 and 1 make update return 0 and make draw
	 * paint only the background.
	 */
	public ItemReceiveScene(String[] args)
	{
		mode = Integer.parseInt(args[0]);
		MenuButtons.setLabels("", "");
	}

	/**
	 * Called each frame. It returns 0 to stay, 1 for button 0 or a tap on an empty or failed
	 * screen, and 2 for button 1.
	 */
	@Override
	public final int update(ObjectFlags input)
	{
		if (mode == MODE_RECEIVE)
		{
			// In input, hidden marks a held or dragging touch, solid marks a press, and priority
			// and zOrder give the coordinates; cursorDragging mirrors the press flag for
			// switchPage.
			boolean dragging = input.hidden;
			boolean pressed = input.solid;
			boolean cursorDragging = input.solid;
			int touchX = input.priority;
			int touchY = input.zOrder;
			switch (state)
			{
			default:
				return 0;
			case ST_LOAD:
			{
				MenuButtons.setLabels("", "");
				if (loadPhase == 0)
				{
					loadStatus = 0;
					itemCount = 0;
					itemIds = null;
					itemCodes = null;
					selected = null;
					// The reply reaches setItems, which sets loadStatus; phase 1 waits until that
					// value is nonzero.
					GameScene.game.addItemBatch();
					loadPhase = 1;
				} else
				if (loadPhase == 1)
				{
					if (loadStatus != 0)
					{
						if (loadStatus == 1)
							loadPhase = 2;
						else
							loadPhase = 3;
					}
				} else
				if (loadPhase == 2)
				{
					// Loads the preview for the first focused row before the list is shown, so
					// draw's detail panel matches the cursor.
					if (itemCount > 0)
					{
						int code = itemCodes[cursor];
						if (Item.isEquipment(code))
						{
							Game.state.setMode(code);
							UiUtil.resetPreview();
						}
					}
					state = ST_LIST;
				} else
				if (loadPhase == 3)
					return 1;
				return 0;
			}
			case ST_LIST:
			{
				MenuButtons.setLabels("戻る", "受取る");
				MessageBox.showTwo("ﾀｯﾌﾟでｱｲﾃﾑを選択", "選択したら｢受取る｣受け取ります");
				// With no rows there is no cursor to read, so only the buttons and a plain tap are
				// handled.
				if (itemCount <= 0)
				{
					MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
					if (UiUtil.isClicked(pressed, touchX, touchY))
					{
						Game.playSound(2);
						return 1;
					}
					if (MenuButtons.hitTestButton(pressed, touchX, touchY, 0, Game.getViewOffset()))
					{
						Game.playSound(2);
						return 1;
					}
					if (MenuButtons.hitTestButton(pressed, touchX, touchY, 1, Game.getViewOffset()))
					{
						Game.playSound(2);
						return 2;
					}
					return 0;
				}
				// Kept so the equipment preview resets only when the cursor actually moves.
				int prevCursor = cursor;
				// scrollList reads and writes scroll and cursor through this shared two-slot array:
				// slot 0 is scroll, slot 1 is cursor.
				UiUtil.scrollPair[0] = scroll;
				UiUtil.scrollPair[1] = cursor;
				boolean cursorConfirmed = false;
				// scrollList covers the grid at x = center-236, y = center-240+48+200, 472 by 168,
				// the same rectangle as hitItemRow. When it returns true the touch was a scroll,
				// and tap handling is skipped for that frame.
				if (GameScene.player.scrollList(UiUtil.scrollPair, itemCount, ITEM_COLS, false, GameView.getScreenWidth() / 2 - 236, GameView.getScreenHeight() / 2 - 240 + 48 + 200, 472, 168))
				{
					scroll = UiUtil.scrollPair[0];
					cursor = UiUtil.scrollPair[1];
				} else
				if (pressed)
				{
					if (!cursorArmed)
					{
						cursorArmed = true;
					} else
					{
						int hit = hitItemRow(pressed, touchX, touchY, scroll, itemCount);
						if (hit >= 0 && hit == cursor)
							cursorConfirmed = true;
					}
				} else
				if (dragging)
				{
					int hit = hitItemRow(dragging, touchX, touchY, scroll, itemCount);
					if (hit >= 0 && cursor != hit)
					{
						cursor = hit;
						cursorArmed = false;
						Game.playSound(4);
					}
				}
				// itemCount is positive here, so cursor indexes a valid row as long as it stays
				// below itemCount.
				int code = itemCodes[cursor];
				if (Item.isEquipment(code))
				{
					Game.state.setMode(code);
					if (prevCursor != cursor)
						UiUtil.resetPreview();
					int prevStage = stage;
					int cx = GameView.getScreenWidth() / 2;
					int cy = GameView.getScreenHeight() / 2 - 240 + 48;
					// The arrow hit points (cx-212, cx+168, cy-22) equal the arrow positions
					// drawItemList draws from listY, so the touch areas match what is on screen.
					stage = GameScene.player.switchPage(cursorDragging, touchX, touchY, prevStage, 3, new int[] { cx - 212, cx + 168, cy - 22 });
				}
				// A confirmed cell flips its selection; no buttons are checked in that frame.
				if (cursorConfirmed)
				{
					if (selected[cursor])
					{
						selected[cursor] = false;
						Game.playSound(2);
					} else
					{
						selected[cursor] = true;
						Game.playSound(1);
					}
				} else
				{
					if (MenuButtons.hitTestButton(pressed, touchX, touchY, 0, Game.getViewOffset()))
					{
						Game.playSound(2);
						return 1;
					}
					if (MenuButtons.hitTestButton(pressed, touchX, touchY, 1, Game.getViewOffset()))
					{
						// Counts the selected rows. More than 50 gives status -5, none gives -4,
						// and otherwise the inventory is checked.
						int count = 0;
						for (int i = 0; i < itemCount; i++)
							if (selected[i])
								count++;

						if (50 < count)
						{
							resultStatus = -5;
							state = ST_RESULT;
							Game.playSound(1);
						} else
						if (count > 0)
						{
							// Sized to the selected count, which is an upper bound on the number
							// of merged entries.
							int[] uniqueCodes = new int[count];
							int[] uniqueCounts = new int[count];
							int uniqueCount = 0;
							for (int i = 0; i < itemCount; i++)
							{
								if (!selected[i])
									continue;
								int itemCode = itemCodes[i];
								// Codes for which isStackable is true are merged into one entry with
								// a count, so two selected copies of code 7 become codes {7} and
								// counts {2}; all other codes keep one entry each, even when
								// repeated.
								if (Item.isStackable(itemCode))
								{
									// items of this kind are merged into one entry with a count
									boolean dup = false;
									for (int j = 0; j < uniqueCount; j++)
									{
										if (itemCode != uniqueCodes[j])
											continue;
										dup = true;
										uniqueCounts[j]++;
										break;
									}

									if (!dup)
									{
										uniqueCodes[uniqueCount] = itemCode;
										uniqueCounts[uniqueCount] = 1;
										uniqueCount++;
									}
								} else
								{
									uniqueCodes[uniqueCount] = itemCode;
									uniqueCounts[uniqueCount] = 1;
									uniqueCount++;
								}
							}

							// Only a 0 result moves on to confirmation; 2 and 3 map to -2 and -3,
							// and any other value maps to -1.
							int ret = Inventory.getInstance().checkAddItems(uniqueCount, uniqueCodes, uniqueCounts, null);
							if (ret == 0)
							{
								// The highlight starts on option 1. A press on option 1 returns to
								// the list, and a press on option 0 does nothing until a drag has
								// moved the highlight there.
								choice = 1;
								state = ST_CONFIRM;
								Game.playSound(1);
							} else
							{
								if (ret == 2)
									resultStatus = -2;
								else
								if (ret == 3)
									resultStatus = -3;
								else
									resultStatus = -1;
								state = ST_RESULT;
								Game.playSound(2);
							}
						} else
						{
							Game.playSound(2);
							resultStatus = -4;
							state = ST_RESULT;
						}
					}
				}
				return 0;
			}
			case ST_CONFIRM:
			{
				MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
				MessageBox.clear();
				confirmFocused = false;
				boolean itemSelected = false;
				// A press counts only on the option that is already highlighted; a drag just moves
				// the highlight.
				if (pressed)
				{
					int c = hitChoice(pressed, touchX, touchY);
					if (c >= 0)
						itemSelected = c == choice;
				} else
				if (dragging)
				{
					int c = hitChoice(dragging, touchX, touchY);
					if (c >= 0)
					{
						choice = c;
						confirmFocused = true;
					}
				}
				// The buttons are checked before the choice, so button 0 returns to the list and
				// button 1 leaves with 2 even when the touch also hits a choice.
				if (MenuButtons.hitTestButton(pressed, touchX, touchY, 0, Game.getViewOffset()))
				{
					Game.playSound(2);
					state = ST_LIST;
				} else
				if (MenuButtons.hitTestButton(pressed, touchX, touchY, 1, Game.getViewOffset()))
				{
					Game.playSound(2);
					return 2;
				} else
				if (itemSelected)
				{
					if (choice == 0)
					{
						Game.playSound(1);
						// Clears the last answer before the new request so that the requesting
						// state cannot act on a stale response.
						responded = false;
						responseCode = 0;
						int count = 0;
						for (int i = 0; i < itemCount;)
						{
							if (selected[i])
								count++;
							i++;
						}

						if (count > 0)
						{
							// Collects the server ids of the selected rows in list order.
							short[] ids = new short[count];
							int idx = 0;
							for (int i = 0; i < itemCount; i++)
								if (selected[i])
								{
									ids[idx] = itemIds[i];
									idx++;
								}

							GameScene.game.sendItems(count, ids);
						}
						state = ST_REQUESTING;
					} else
					{
						Game.playSound(2);
						state = ST_LIST;
					}
				}
				return 0;
			}
			case ST_REQUESTING:
			{
				MenuButtons.setLabels("", "");
				if (responded)
				{
					// Any response code other than 1 counts as a failure.
					if (responseCode == 1)
						resultStatus = 1;
					else
						resultStatus = -1;
					state = ST_RESULT;
				}
				return 0;
			}
			case ST_RESULT:
			{
				pressed = input.solid;
				touchX = input.priority;
				touchY = input.zOrder;
				MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
				MessageBox.clear();
				int width = GameView.getScreenWidth();
				int height = GameView.getScreenHeight();
				int cx = width / 2;
				int cy = height / 2;
				// Tap rectangle of the result box: 472 wide and BOX_H tall, starting 96 above the
				// center, the same box draw uses for the success panel. A tap inside it dismisses
				// any result.
				int bx = cx - LIST_W / 2;
				int by = cy - 96;
				int bw = LIST_W;
				int bh = BOX_H;
				if (UiUtil.isTouchInRect(pressed, touchX, touchY, bx, by, bx + bw, by + bh))
				{
					Game.playSound(1);
					// On success the selected rows are dropped. With 5 rows and rows 1 and 3
					// selected, newCount is 3 and rows 0, 2 and 4 are kept in order.
					if (resultStatus == 1)
					{
						int removeCount = 0;
						for (int i = 0; i < itemCount; i++)
							if (selected[i])
								removeCount++;

						int oldCount = itemCount;
						// Copies are taken because itemIds and itemCodes are reassigned to the
						// compacted arrays before the loop reads the old values.
						short[] oldIds = new short[oldCount];
						int[] oldCodes = new int[oldCount];
						System.arraycopy(itemIds, 0, oldIds, 0, oldCount);
						System.arraycopy(itemCodes, 0, oldCodes, 0, oldCount);
						int newCount = itemCount - removeCount;
						itemCount = newCount;
						// When every row was received, the list, cursor, scroll and page all go
						// back to their empty values.
						if (newCount <= 0)
						{
							itemCount = 0;
							itemIds = null;
							itemCodes = null;
							selected = null;
							cursor = 0;
							scroll = 0;
							stage = 0;
						} else
						{
							itemIds = new short[newCount];
							itemCodes = new int[newCount];
							int idx = 0;
							for (int i = 0; i < oldCount; i++)
							{
								if (!selected[i])
								{
									itemIds[idx] = oldIds[i];
									itemCodes[idx] = oldCodes[i];
									idx++;
								}
								if (cursor < i)
									if (--cursor < 0)
										cursor = 0;
							}

							// Clamps the cursor to the last remaining row.
							if (itemCount <= cursor)
								cursor = itemCount - 1;
							// A fresh array clears every selection. On failure the selections are
							// kept, because this block runs only for status 1.
							selected = new boolean[itemCount];
							// Adjusts scroll so that the clamped cursor row stays within the
							// visible window.
							scroll = UiUtil.clampScroll(cursor, scroll, itemCount, ITEM_COLS);
							int code = itemCodes[cursor];
							if (Item.isEquipment(code))
							{
								Game.state.setMode(code);
								UiUtil.resetPreview();
							}
						}
					}
					state = ST_LIST;
				} else
				if (MenuButtons.hitTestButton(pressed, touchX, touchY, 1, Game.getViewOffset()))
				{
					Game.playSound(2);
					return 2;
				}
				return 0;
			}
			}
		}
		if (mode == MODE_SEND)
		{
			boolean pressed = input.solid;
			int touchX = input.priority;
			int touchY = input.zOrder;
			boolean dragging = input.hidden;
			boolean cursorDragging = input.solid;
			switch (state)
			{
			default:
				return 0;
			case ST_LOAD:
			{
				MenuButtons.setLabels("", "");
				// Same request, wait, ready and failed phases as receive mode, driven by
				// setSendItems.
				if (sendPhase == 0)
				{
					sendLoadStatus = 0;
					sendCount = 0;
					sendIds = null;
					sendCounts = null;
					GameScene.game.requestSendableItems();
					sendPhase = 1;
				} else
				if (sendPhase == 1)
				{
					if (sendLoadStatus != 0)
					{
						if (sendLoadStatus == 1)
							sendPhase = 2;
						else
						{
							sendPhase = 3;
							// The failure status is kept for draw. Phase 3 then waits for a tap,
							// which returns 1.
							sendResult = sendLoadStatus;
						}
					}
				} else
				if (sendPhase == 2)
				{
					state = ST_LIST;
				} else
				if (UiUtil.isClicked(pressed, touchX, touchY))
				{
					Game.playSound(2);
					return 1;
				}
				return 0;
			}
			case ST_LIST:
			{
				MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
				if (sendCount <= 0)
				{
					if (UiUtil.isClicked(pressed, touchX, touchY))
					{
						Game.playSound(2);
						return 1;
					}
				} else
				{
					int prevCursor = cursor;
					UiUtil.scrollPair[0] = scroll;
					UiUtil.scrollPair[1] = cursor;
					boolean cursorConfirmed = false;
					if (GameScene.player.scrollList(UiUtil.scrollPair, sendCount, ITEM_COLS, false, GameView.getScreenWidth() / 2 - 236, GameView.getScreenHeight() / 2 - 240 + 48 + 200, 472, 168))
					{
						scroll = UiUtil.scrollPair[0];
						cursor = UiUtil.scrollPair[1];
					} else
					if (pressed)
					{
						if (!cursorArmed)
						{
							cursorArmed = true;
						} else
						{
							int hit = hitSendRow(pressed, touchX, touchY, scroll, sendCount);
							if (hit >= 0 && hit == cursor)
								cursorConfirmed = true;
						}
					} else
					if (dragging)
					{
						int hit = hitSendRow(dragging, touchX, touchY, scroll, sendCount);
						if (hit >= 0 && cursor != hit)
						{
							cursor = hit;
							cursorArmed = false;
							Game.playSound(4);
						}
					}
					// sendCounts holds item codes, so this picks the focused code for the preview.
					int code = sendCounts[cursor];
					if (Item.isEquipment(code))
					{
						Game.state.setMode(code);
						if (prevCursor != cursor)
							UiUtil.resetPreview();
						int prevStage = stage;
						int cx = GameView.getScreenWidth() / 2;
						int cy = GameView.getScreenHeight() / 2 - 240 + 48;
						stage = GameScene.player.switchPage(cursorDragging, touchX, touchY, prevStage, 3, new int[] { cx - 212, cx + 168, cy - 22 });
					}
					// Confirming a cell opens confirmation for that one row instead of toggling
					// it; choice again starts on option 1.
					if (cursorConfirmed)
					{
						choice = 1;
						state = ST_CONFIRM;
					} else
					if (MenuButtons.hitTestButton(pressed, touchX, touchY, 0, Game.getViewOffset()))
					{
						Game.playSound(2);
						return 1;
					} else
					if (MenuButtons.hitTestButton(pressed, touchX, touchY, 1, Game.getViewOffset()))
					{
						Game.playSound(2);
						return 2;
					}
				}
				return 0;
			}
			case ST_CONFIRM:
			{
				MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
				confirmFocused = false;
				boolean itemSelected = false;
				if (pressed)
				{
					int c = hitSendChoice(pressed, touchX, touchY);
					if (c >= 0)
						itemSelected = c == choice;
				} else
				if (dragging)
				{
					int c = hitSendChoice(dragging, touchX, touchY);
					if (c >= 0)
					{
						choice = c;
						confirmFocused = true;
					}
				}
				if (MenuButtons.hitTestButton(pressed, touchX, touchY, 0, Game.getViewOffset()))
				{
					Game.playSound(2);
					state = ST_LIST;
				} else
				if (MenuButtons.hitTestButton(pressed, touchX, touchY, 1, Game.getViewOffset()))
				{
					Game.playSound(2);
					return 2;
				} else
				if (itemSelected)
				{
					if (choice == 0)
					{
						Game.playSound(1);
						// Cleared before sending so the requesting state waits for this request's
						// answer.
						resultSet = false;
						resultCode = 0;
						// Sends only the cursor row's id.
						GameScene.game.sendItem(sendIds[cursor]);
						state = ST_REQUESTING;
					} else
					{
						Game.playSound(2);
						state = ST_LIST;
					}
				}
				return 0;
			}
			case ST_REQUESTING:
			{
				MenuButtons.setLabels("", "");
				if (resultSet)
				{
					if (resultCode == 1)
						resultKind = 1;
					else
					{
						resultKind = -1;
						// Any code other than 1 is kept for the failure message.
						sendError = resultCode;
					}
					state = ST_RESULT;
				}
				return 0;
			}
			case ST_RESULT:
			{
				pressed = input.solid;
				touchX = input.priority;
				touchY = input.zOrder;
				MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
				// In send mode a tap anywhere dismisses the result.
				if (UiUtil.isClicked(pressed, touchX, touchY))
				{
					Game.playSound(1);
					if (resultKind == 1)
					{
						// After a successful send the row is removed only when the item is missing
						// from Game.state, has id 0 or has getAttackValue at or below 0. Otherwise
						// the list stays as it is.
						short removeId = sendIds[cursor];
						Item removeItem = Game.state.findItem(removeId);
						if (removeItem == null || removeItem.getItemId() == 0 || removeItem.getAttackValue() <= 0)
						{
							if (sendCount == 1)
							{
								sendCount = 0;
								sendIds = new short[0];
								sendCounts = new int[0];
								cursor = 0;
								scroll = 0;
							} else
							{
								// Rebuilds the list without the cursor row, skips rows whose item
								// lookup now fails or has id 0, and refreshes each code from
								// getItemId.
								int newCount = sendCount - 1;
								short[] newIds = new short[newCount];
								int[] newCounts = new int[newCount];
								int idx = 0;
								for (int i = 0; i < sendCount; i++)
								{
									if (i == cursor)
										continue;
									short id = sendIds[i];
									Item item = Game.state.findItem(id);
									if (item == null || item.getItemId() == 0)
										continue;
									newIds[idx] = id;
									newCounts[idx] = item.getItemId();
									idx++;
								}

								sendCount = newCount;
								sendIds = newIds;
								sendCounts = newCounts;
								// The cursor moves back one row, clamped at 0; removing row 3
								// leaves it on row 2.
								cursor = cursor - 1;
								if (cursor < 0)
									cursor = 0;
								scroll = UiUtil.clampScroll(cursor, scroll, sendCount, ITEM_COLS);
								int code = sendCounts[cursor];
								if (Item.isEquipment(code))
								{
									Game.state.setMode(code);
									UiUtil.resetPreview();
								}
							}
							// Returns the detail panel to its first page after the list changes.
							stage = 0;
						}
					}
					state = ST_LIST;
				}
				return 0;
			}
			}
		}
		return 0;
	}

	/**
	 * Returns the index of the choice under the touch, or a negative value when none is hit. The
	 * buttons sit at y = (h/2-100)+208, which equals draw's buttonY of boxY+140+68 with boxY =
	 * h/2-100.
	 */
	private static int hitChoice(boolean pressed, int x, int y)
	{
		int cx = GameView.getScreenWidth() / 2;
		int cy = GameView.getScreenHeight() / 2 - 100;
		int buttonY = cy + 140 + 68;
		int group = 2;
		return UiUtil.hitChoiceList(pressed, x, y, group, choiceLabels, cx, buttonY);
	}

	private static int hitSendChoice(boolean pressed, int x, int y)
	{
		int cx = GameView.getScreenWidth() / 2;
		int cy = GameView.getScreenHeight() / 2 - 100;
		int buttonY = cy + 140 + 68;
		int group = 2;
		return UiUtil.hitChoiceList(pressed, x, y, group, choiceLabels, cx, buttonY);
	}

	/**
	 * Receive-list reply. It takes the arrays as given and sets loadStatus last among the status
	 * fields read by update; selected is allocated only when count is positive.
	 */
	public final void setItems(int status, int count, short[] ids, int[] codes)
	{
		loadStatus = status;
		itemCount = count;
		itemIds = ids;
		itemCodes = codes;
		if (itemCount > 0)
			selected = new boolean[itemCount];
	}

	/**
	 * Marks a receive reply as arrived; the requesting state reads it on the next update.
	 */
	public final void setResponseCode(int code)
	{
		responseCode = code;
		responded = true;
	}

	/**
	 * Send-list reply. Each id is looked up in Game.state to fill sendCounts, and a row stays 0
	 * when the lookup fails or returns id 0.
	 */
	public final void setSendItems(int status, int count, short[] ids)
	{
		sendLoadStatus = status;
		sendCount = count;
		sendIds = ids;
		sendCounts = new int[count];
		for (int i = 0; i < count; i++)
		{
			Item item = Game.state.findItem(ids[i]);
			if (item != null && item.getItemId() != 0)
				sendCounts[i] = item.getItemId();
		}

	}

	/**
	 * Marks a send reply as arrived for the send requesting state.
	 */
	public final void setResultCode(int code)
	{
		resultCode = code;
		resultSet = true;
	}

	@Override
	public final void onExit()
	{
	}

	/**
	 * Paints the background and then the current mode and state. The confirm, requesting and
	 * result states draw the list under a half-transparent black layer.
	 */
	@Override
	public final void draw(Graphics g)
	{
		int width = GameView.getScreenWidth();
		int height = GameView.getScreenHeight();
		UiUtil.drawBackground(g, width, height);
		if (mode == MODE_RECEIVE)
			switch (state)
			{
			default:
				break;

			case ST_LOAD:
			{
				int cx = GameView.getScreenWidth() / 2;
				int cy = GameView.getScreenHeight() / 2;
				String[] body = { "預かりリストを取得中です", "しばらくお待ちください" };
				GameScene.player.drawMessage(g, cx, cy, body, false, 0, false, 0);
				break;
			}

			case ST_LIST:
			{
				if (itemCount <= 0)
				{
					int cx = GameView.getScreenWidth() / 2;
					int cy = (GameView.getScreenHeight() - 72) / 2;
					String[] body = (new String[] {
						"", "預かっているアイテムはありません。", ""
					});
					GameScene.player.drawMessage(g, cx, cy, body, false, 0, true, 0);
					break;
				}
				drawItemList(g, itemCount, itemCodes, selected);
				break;
			}

			case ST_CONFIRM:
			{
				width = GameView.getScreenWidth();
				height = GameView.getScreenHeight();
				int cx = width / 2;
				int cy = height / 2;
				drawItemList(g, itemCount, itemCodes, selected);
				g.setColorArgb(0, 0, 0, 128);
				g.fillRect(0, 0, width, height);
				int boxX = cx - LIST_W / 2;
				int boxY = cy - 100;
				// The question panel sits one MESSAGE_HEIGHT below boxY; in send mode the
				// item-name panel fills the space above it.
				int messageY = boxY + MESSAGE_HEIGHT;
				drawFrame(g, boxX, messageY, MESSAGE_HEIGHT, UiUtil.panelColor);
				g.setColorRgb(0, 0, 0);
				String message = "選択したアイテムを受け取りますか？";
				// messageY + 35 - fontHeight/2 centers the text vertically in the 70-pixel panel.
				ScriptRunner.drawText(g, message, boxX + LIST_W / 2, messageY + 35 - Graphics.getFontHeight(0) / 2, 2);
				int buttonY = boxY + 140 + 68;
				UiUtil.drawChoiceMenu(g, cx, buttonY, choice, choiceLabels, null, 0, confirmFocused);
				break;
			}

			case ST_REQUESTING:
			{
				width = GameView.getScreenWidth();
				height = GameView.getScreenHeight();
				drawItemList(g, itemCount, itemCodes, selected);
				g.setColorArgb(0, 0, 0, 128);
				g.fillRect(0, 0, width, height);
				int cx = width / 2;
				int cy = (height - 72) / 2;
				String[] body = (new String[] {
					"受け取り処理中です", "しばらくお待ちください"
				});
				GameScene.player.drawMessage(g, cx, cy, body, false, 0, false, 0);
				break;
			}

			case ST_RESULT:
			{
				width = GameView.getScreenWidth();
				height = GameView.getScreenHeight();
				int cx = width / 2;
				int cy = height / 2;
				drawItemList(g, itemCount, itemCodes, selected);
				g.setColorArgb(0, 0, 0, 128);
				g.fillRect(0, 0, width, height);
				// The success box matches the tap rectangle update uses. -2 and -3 show the same
				// text, and unknown statuses fall through to the generic failure line.
				if (resultStatus == 1)
				{
					int boxX = cx - LIST_W / 2;
					int boxY = cy - 96;
					drawFrame(g, boxX, boxY, BOX_H, UiUtil.panelColor);
					g.setColorRgb(0, 0, 0);
					g.drawTextAligned("選択したアイテム", boxX + LIST_W / 2, boxY + 26, 2);
					g.setColorRgb(0, 0, 0);
					String message = "を受け取りました。";
					ScriptRunner.drawText(g, message, boxX + LIST_W / 2 - (g.measureText(message) - 36) / 2, boxY + 74, 1);
					GameScene.player.drawOkButton(g, (boxX + LIST_W) - 48, (boxY + BOX_H) - 44);
					int[] okPos = { (boxX + LIST_W) - 48, (boxY + BOX_H) - 44 };
					UiUtil.drawCursor(g, okPos[0], okPos[1], 0, cursorFrame, 9);
				} else
				if (resultStatus == -2)
				{
					cx = GameView.getScreenWidth() / 2;
					cy = GameView.getScreenHeight() / 2;
					String[] result = { "所持数制限・もしくは重量を", "オーバーしています。" };
					GameScene.player.drawMessage(g, cx, cy, result, false, 0, true, 1);
				} else
				if (resultStatus == -3)
				{
					cx = GameView.getScreenWidth() / 2;
					cy = GameView.getScreenHeight() / 2;
					String[] result = { "所持数制限・もしくは重量を", "オーバーしています。" };
					GameScene.player.drawMessage(g, cx, cy, result, false, 0, true, 1);
				} else
				if (resultStatus == -4)
				{
					cx = GameView.getScreenWidth() / 2;
					cy = GameView.getScreenHeight() / 2;
					String[] result = { "受け取りたいアイテムを", "選択してください。" };
					GameScene.player.drawMessage(g, cx, cy, result, false, 0, true, 1);
				} else
				if (resultStatus == -5)
				{
					cx = GameView.getScreenWidth() / 2;
					cy = GameView.getScreenHeight() / 2;
					String[] result = { "一度に受け取れるアイテムは", "50個までです。" };
					GameScene.player.drawMessage(g, cx, cy, result, false, 0, true, 1);
				} else
				{
					cx = GameView.getScreenWidth() / 2;
					cy = GameView.getScreenHeight() / 2;
					String[] result = { "受け取り処理失敗" };
					GameScene.player.drawMessage(g, cx, cy, result, false, 0, true, 1);
				}
				break;
			}
			}
		else
		if (mode == MODE_SEND)
			switch (state)
			{
			default:
				break;

			case ST_LOAD:
			{
				int screenWidth = GameView.getScreenWidth();
				int screenHeight = GameView.getScreenHeight();
				String[] result;
				// Phase 3 shows a message chosen by sendResult; the last two branches differ only
				// in whether the reason code is printed.
				if (sendPhase == 3)
				{
					if (sendResult == -2 || sendResult == -3)
					{
						result = (new String[] {
							"送信先アカウントを確認できません。", "PC版のアカウントをご確認ください。"
						});
						GameScene.player.drawMessage(g, screenWidth / 2, screenHeight / 2, result, 3, false, 0, true, 1);
					} else
					if (sendResult == -4)
					{
						result = (new String[] {
							"現在、アイテム送信を", "行えない状況です。"
						});
						GameScene.player.drawMessage(g, screenWidth / 2, screenHeight / 2, result, 3, false, 0, true, 1);
					} else
					if (sendCount == 0)
					{
						result = (new String[] {
							"送信できるアイテムリストの", "取得に失敗しました。", "reason = " + sendResult
						});
						GameScene.player.drawMessage(g, screenWidth / 2, screenHeight / 2, result, 3, false, 0, true, 1);
					} else
					{
						result = (new String[] {
							"送信できるアイテムリストの", "取得に失敗しました。"
						});
						GameScene.player.drawMessage(g, screenWidth / 2, screenHeight / 2, result, 3, false, 0, true, 1);
					}
				} else
				{
					result = (new String[] {
						"送信できるアイテムを確認中です", "しばらくお待ちください"
					});
					GameScene.player.drawMessage(g, screenWidth / 2, screenHeight / 2, result, false, 0, false, 0);
				}
				break;
			}

			case ST_LIST:
			{
				if (sendCount <= 0)
				{
					int cx = GameView.getScreenWidth() / 2;
					int cy = (GameView.getScreenHeight() - 72) / 2;
					String[] body = (new String[] {
						"", "送信できるアイテムはありません。", ""
					});
					GameScene.player.drawMessage(g, cx, cy, body, false, 0, true, 0);
					break;
				}
				// No mark array is passed, because send mode has no multi-selection.
				drawItemList(g, sendCount, sendCounts, null);
				break;
			}

			case ST_CONFIRM:
			{
				width = GameView.getScreenWidth();
				height = GameView.getScreenHeight();
				int cx = width / 2;
				int cy = height / 2;
				drawItemList(g, sendCount, sendCounts, null);
				g.setColorArgb(0, 0, 0, 128);
				g.fillRect(0, 0, width, height);
				int boxX = cx - LIST_W / 2;
				int boxY = cy - 100;
				drawFrame(g, boxX, boxY, MESSAGE_HEIGHT, UiUtil.panelColor);
				// The name panel at boxY shows the description of the cursor row's code, and it is
				// skipped when getDescription returns null.
				String name = Item.getDescription(sendCounts[cursor]);
				if (name != null)
				{
					g.setSpriteSet(UiUtil.iconSet);
					g.drawTextStyled(name, boxX + LIST_W / 2, boxY + 35, 18, 3, UiUtil.textOutlineColor);
				}
				int messageY = boxY + MESSAGE_HEIGHT;
				drawFrame(g, boxX, messageY, MESSAGE_HEIGHT, UiUtil.panelColor);
				g.setColorRgb(0, 0, 0);
				String message = "このアイテムを送りますか？";
				ScriptRunner.drawText(g, message, boxX + LIST_W / 2 - (g.measureText(message) - 36) / 2, messageY + 35 - Graphics.getFontHeight(0) / 2, 1);
				int buttonY = boxY + 140 + 68;
				UiUtil.drawChoiceMenu(g, cx, buttonY, choice, choiceLabels, null, 0, confirmFocused);
				break;
			}

			case ST_REQUESTING:
			{
				width = GameView.getScreenWidth();
				height = GameView.getScreenHeight();
				drawItemList(g, sendCount, sendCounts, null);
				g.setColorArgb(0, 0, 0, 128);
				g.fillRect(0, 0, width, height);
				int cx = width / 2;
				int cy = (height - 72) / 2;
				String[] body = (new String[] {
					"送信処理中です", "しばらくお待ちください"
				});
				GameScene.player.drawMessage(g, cx, cy, body, false, 0, false, 0);
				break;
			}

			case ST_RESULT:
			{
				width = GameView.getScreenWidth();
				height = GameView.getScreenHeight();
				int cx = width / 2;
				int cy = height / 2;
				drawItemList(g, sendCount, sendCounts, null);
				g.setColorArgb(0, 0, 0, 128);
				g.fillRect(0, 0, width, height);
				if (resultKind == 1)
				{
					int boxX = cx - LIST_W / 2;
					int boxY = cy - 96;
					drawFrame(g, boxX, boxY, BOX_H, UiUtil.panelColor);
					String name = Item.getDescription(sendCounts[cursor]);
					if (name != null)
					{
						g.setSpriteSet(UiUtil.iconSet);
						g.drawTextStyled(name, boxX + LIST_W / 2, boxY + 26, 2, 3, UiUtil.textOutlineColor);
					}
					g.setColorRgb(0, 0, 0);
					String message = "を送りました。";
					ScriptRunner.drawText(g, message, boxX + LIST_W / 2 - (g.measureText(message) - 36) / 2, boxY + 74, 1);
					GameScene.player.drawOkButton(g, (boxX + LIST_W) - 48, (boxY + BOX_H) - 44);
					int[] okPos = { (boxX + LIST_W) - 48, (boxY + BOX_H) - 44 };
					UiUtil.drawCursor(g, okPos[0], okPos[1], 0, cursorFrame, 9);
				} else
				if (sendError == -2 || sendError == -3)
				{
					String[] result = {
						"送信先アカウントを確認できません。", "PC版のアカウントをご確認ください。"
					};
					GameScene.player.drawMessage(g, cx, cy, result, 3, false, 0, true, 1);
				} else
				if (sendError == -4)
				{
					String[] result = { "現在、アイテム送信を", "行えない状況です。" };
					GameScene.player.drawMessage(g, cx, cy, result, 3, false, 0, true, 1);
				} else
				if (sendCount == 0)
				{
					String[] result = { "送信処理に失敗しました。", "reason = " + sendError };
					GameScene.player.drawMessage(g, cx, cy, result, 3, false, 0, true, 1);
				} else
				{
					String[] result = { "送信処理に失敗しました。" };
					GameScene.player.drawMessage(g, cx, cy, result, 3, false, 0, true, 1);
				}
				break;
			}
			}
	}

	/**
	 * The width is fixed at 472, which equals LIST_W, so every panel lines up with the list.
	 */
	private static void drawFrame(Graphics g, int x, int y, int height, int image)
	{
		UiUtil.fillPanel(g, x, y, 472, height, image, 1);
	}

	/**
	 * Lays out from the top: the title at h/2-240, the detail area at listY = +48, the grid at
	 * infoY = listY+200 (168 tall, matching the scroll and hit area) and a 36-pixel footer showing
	 * count/256. It reads the cursor, scroll, stage and mode fields.
	 */
	private void drawItemList(Graphics g, int count, int[] itemsArg, boolean[] markedArg)
	{
		int screenWidth = GameView.getScreenWidth();
		int screenHeight = GameView.getScreenHeight();
		int cx = screenWidth / 2;
		int cy = screenHeight / 2 - 240;
		int listY = cy + 48;
		int infoY = listY + 200;
		int focusItem = 0;
		// With an empty list the focus code is 0, and itemsArg is not read.
		if (count > 0)
			focusItem = itemsArg[cursor];
		String title = "ギムレット";
		if (Item.isEquipment(focusItem))
			title += " (" + (stage + 1) + "/" + 3 + ")";
		UiUtil.drawTitleBar(g, cx - 234, cy, 468, title);
		int footerY = infoY + 168;
		int countRowX = cx - LIST_W / 2;
		UiUtil.fillPanel(g, countRowX, footerY, 472, 36, UiUtil.panelColor, 1);
		g.setColorRgb(0, 0, 0);
		String countText = count + "/" + 256;
		int countTextX = countRowX + 456;
		int countTextY = footerY + 10;
		g.drawTextAligned(countText, countTextX, countTextY, 4);
		// The row prefix passed to UiUtil.drawItemList is 10 in receive mode and 0 in send mode.
		int rowPrefix = mode == MODE_RECEIVE ? 10 : 0;
		UiUtil.drawItemList(g, cx, infoY, cursor, scroll, 2, 0, null, itemsArg, ITEM_COLS, count, rowPrefix, 0, markedArg);
		if (Item.isEquipment(focusItem))
		{
			// The preview item comes from Game.state.getItem(100, true). Page 0 shows status, page
			// 1 shows equip info and page 2 shows the item detail.
			Item tempItem = Game.state.getItem(100, true);
			if (stage == 0)
				UiUtil.drawStatusInfo(g, cx, listY, 4, 100);
			else
			if (stage == 1)
			{
				if (Item.isEquipment(focusItem))
					UiUtil.drawEquipInfo(g, cx, listY, true, false, false, true, !tempItem.canUse());
				else
					UiUtil.drawNoEquipInfo(g, cx, listY);
			} else
				UiUtil.drawItemDetail(g, cx, listY, tempItem);
			int[] center = { cx, listY };
			int[] arrows = { center[0] - 212, center[0] + 168, center[1] - 22 };
			// The counter advances on each call that focuses equipment, so the arrows animate at
			// one step per drawn frame.
			cursorFrame = (cursorFrame + 1) % 8;
			UiUtil.drawArrows(g, arrows[0], arrows[1], arrows[2], cursorFrame);
		} else
		{
			UiUtil.drawItemInfo(g, cx, listY, focusItem, true, 0);
		}
	}

	/**
	 * Returns the grid cell under the touch, or a negative value when none is hit; it covers the
	 * same 472 by 168 area as scrollList, with 4 columns.
	 */
	private static int hitSendRow(boolean pressed, int x, int y, int scrollArg, int count)
	{
		int screenWidth = GameView.getScreenWidth();
		int screenHeight = GameView.getScreenHeight();
		return UiUtil.hitFixedRow(pressed, x, y, scrollArg, count, 4, screenWidth / 2 - 236, screenHeight / 2 - 240 + 48 + 200, 472, 168, 64);
	}

	/**
	 * Uses the same rectangle, 4 columns and 64 argument as hitSendRow, matched to the scrollList
	 * area in update.
	 */
	private static int hitItemRow(boolean pressed, int x, int y, int scrollArg, int count)
	{
		int screenWidth = GameView.getScreenWidth();
		int screenHeight = GameView.getScreenHeight();
		return UiUtil.hitFixedRow(pressed, x, y, scrollArg, count, 4, screenWidth / 2 - 236, screenHeight / 2 - 240 + 48 + 200, 472, 168, 64);
	}

	/**
	 * ITEM_COLS and LIST_W equal the literal 4 and 472 used in the hit tests, scrollList and
	 * fillPanel calls. BOX_H sizes both the success box and the update tap rectangle.
	 */
	private static final int ITEM_COLS = 4;
	private static final int LIST_W = 472;
	private static final int MESSAGE_HEIGHT = 70;
	private static final int BOX_H = 122;

}
