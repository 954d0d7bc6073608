/*
 * Runs the in-game pause menu. Its pages are party cards, equipment, inventory, skill upgrades,
 * quests, and a system page for save, load, sound, help and quit, all kept in static fields.
 * handleKey drives a two-level state machine: while topLevel is set, left and right pick a tab,
 * and after a tab is entered, state picks a sub-screen inside it. update advances the auto-scroll
 * of the shared wrapped text, and paint draws whatever tab and state are current. resetMenu must
 * load the images before any paint, and tab 10 makes the next paint release them and hand control
 * back to the game. The class also owns the inventory rows, the quest list and gold, which
 * addItem, removeItem, addQuest and completeQuest change and saveGame serializes. Equipping takes
 * two steps: previewEquipStats fills statDelta for one candidate, and equipItem later adds exactly
 * those deltas.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one menu per run, and its fields persist between openings
 * unless resetMenu or clearInventory resets them.
 */
public final class GameMenu {
   /**
    * True while left and right choose a tab; false once a tab is entered and its own branch of
    * handleKey receives the keys.
    */
   private static boolean topLevel = true;
   /**
    * Values 0 to 5 select the six pages. Value 10 is a leave request that the next paint carries
    * out.
    */
   private static int tab = 0;
   /**
    * Sub-screen within the current tab, with 0 meaning the tab is shown but not entered. Values 1
    * to 7 mean different things per tab. In tab 5, values 6 and 7 are the save and load
    * confirmations, reached by adding 4 to the list states 2 and 3.
    */
   public static int state = 0;
   /**
    * Party member that tabs 1 to 3 show and change. Left and right wrap it around
    * GameData.players.
    */
   private static int playerIndex = 0;
   /**
    * Reused per tab: equipment slot 0 to 5 in tab 1; menu row 0 to 5, save slot 0 to 2 or help
    * page 0 to 2 in tab 5. In tab 2 it is set to -1 while a consumable is used.
    */
   private static int slotIndex = 0;
   /**
    * Screen row of the highlight. The list entry it points at is always cursor + pageOffset.
    */
   private static int cursor = 0;
   /**
    * Index of the first visible list entry. It grows when the cursor would pass the last visible
    * row and is clamped so it never drops below 0.
    */
   private static int pageOffset = 0;
   /**
    * This class only resets it, writes it to the save and clears it after a load.
    */
   public static int select = 0;
   public static int itemCount = 0;
   /**
    * Inventory rows of {item id, count}; only the first itemCount rows are live. It stays null
    * until clearInventory allocates ten rows.
    */
   public static byte[][] items = (byte[][])null;
   public static byte questCount = 0;
   /**
    * Active quest ids in the order they were added. addQuest and completeQuest keep its length
    * equal to questCount.
    */
   public static byte[] quests = new byte[0];
   /**
    * Indexes into items of the entries that fit the chosen equipment slot, in inventory order. It
    * is null rather than empty when nothing fits.
    */
   private static int[] filtered = null;
   /**
    * Stat change the previewed item would make, in the order strength, defense, dodge chance,
    * wisdom, resistance, crit chance, max HP, max MP. This is the same order in which equipItem
    * adds them.
    */
   private static int[] statDelta = new int[8];
   /**
    * Skill ids followed by passive ids of playerIndex. Each paint of tab 3 rebuilds it, so the tab
    * 3 key handling relies on at least one paint having run after the tab was entered.
    */
   private static int[] upgradeable;
   /**
    * Counter advanced once per update call and zeroed by resetMenu and useItem. It wraps back to 0
    * after passing ten million.
    */
   public static int selectKeyTimer = 0;
   private static boolean matched = false;
   /**
    * Popup text drawn over every page. While it is non-empty, the next key press only clears it.
    */
   private static String message = "";
   private static Image[] images = null;
   /**
    * Single builder reused for the save date and time strings; it is emptied after each use.
    */
   private static StringBuffer textBuffer = new StringBuffer();
   /**
    * Auto-scroll of lines runs only while this is set and the wrapped text is taller than
    * viewHeight.
    */
   private static boolean scrolling = false;
   private static int scrollOffset = 0;
   /**
    * Either +1 or -1. Its sign is the scroll direction, and update flips it at each end of the
    * pause cycle.
    */
   private static int scrollStep = 1;
   /**
    * Visible text height in pixels. Each page sets it to match the clip that paint uses for lines.
    */
   private static int viewHeight = 0;
   private static int scrollTimer = 0;
   /**
    * Wrapped description text shared by all tabs. Each page clears or replaces it when it takes
    * over.
    */
   private static Vector lines = new Vector();
   private static String primaryLabel = null;
   private static String secondaryLabel = null;
   /**
    * Row 0 or 1 of the action popup in tab 2. Up and down toggle it only for consumables, so other
    * items stay on row 0.
    */
   private static int actionIndex = 0;
   /**
    * Money shown on the bottom bar. Selling adds half the price, a skill upgrade subtracts its
    * cost, and quitting from the system tab sets it to 0.
    */
   public static int gold = 0;
   public static int battleItemCount = 0;

   /**
    * Wraps the second text of the item into lines at the given pixel width. Index 0 of
    * GameData.itemTexts is the name that the lists draw.
    */
   private static void showItemInfo(int id, int width) {
      showWrappedText(GameData.itemTexts[id][1], width);
   }

   /**
    * Resets the scroll to the top with a forward step and an empty pause counter before
    * rewrapping, so a new description always starts unscrolled.
    */
   private static void showWrappedText(String text, int width) {
      scrollTimer = 0;
      scrollStep = 1;
      scrollOffset = 0;
      lines.removeAllElements();
      GraphicsUtil.wrapTextByWidth(lines, text, width);
   }

   /**
    * Replaces the inventory with ten empty rows rather than clearing the old array, and drops all
    * quests and any wrapped text.
    */
   public static void clearInventory() {
      itemCount = 0;
      items = new byte[10][2];
      select = 0;
      questCount = 0;
      quests = new byte[0];
      lines.removeAllElements();
      textBuffer.delete(0, textBuffer.length());
   }

   /**
    * Must run before the menu is painted, because it loads the images every draw helper uses. It
    * returns to the tab bar on tab 0 but leaves cursor, pageOffset and playerIndex as they were.
    */
   public static void resetMenu() {
      selectKeyTimer = 0;
      slotIndex = 0;
      state = 0;
      loadImages();
      topLevel = true;
      tab = 0;
   }

   /**
    * Loads /gamemenu/0.png to /gamemenu/20.png into images by index. The result is always false.
    */
   private static boolean loadImages() {
      images = new Image[21];

      for(int index = 0; index < images.length; ++index) {
         images[index] = GraphicsUtil.loadImage("/gamemenu/" + index + ".png");
      }

      return false;
   }

   /**
    * Moves the text scroll one step per call. scrollOffset changes only on calls where scrollTimer
    * equals 10. At each end scrollTimer runs away from 10 (up to 25 at the bottom, down to 0 at
    * the top) and back, which creates a pause before the direction reverses.
    */
   public static void update() {
      // Text that fits inside viewHeight never scrolls. Example: 8 lines at a line height of 15 is
      // 120 pixels, which is below a viewHeight of 135.
      if (scrolling && lines.size() * GraphicsUtil.lineHeight > viewHeight) {
         if (scrollTimer == 10) {
            scrollOffset += scrollStep * 2;
         }

         // The bottom end is the full text height minus viewHeight plus 10 spare pixels. While the
         // offset lies between the two ends, scrollTimer holds at 10, so the offset moves 2 pixels
         // per call.
         if (scrollOffset >= lines.size() * GraphicsUtil.lineHeight - viewHeight + 10 || scrollOffset <= 0) {
            scrollTimer += scrollStep;
         }

         // The step flips at 25 and at 0. The timer therefore walks back to 10, and the offset
         // starts moving the other way.
         if (scrollTimer >= 25 || scrollTimer <= 0) {
            scrollStep *= -1;
         }
      }

      // Keeps the counter from ever reaching int overflow.
      if (++selectKeyTimer > 10000000) {
         selectKeyTimer = 0;
      }

   }

   /**
    * Handles one key press. Keys are used by role: -7 backs out, -6 and -5 confirm, -1 and -2 move
    * up and down, and -3 and -4 move left and right. At the top level, -2 also enters the tab.
    */
   public static void handleKey(int key) {
      // A pending popup swallows the key, so the popup always needs its own key press to dismiss
      // it.
      if (!message.equals("")) {
         message = "";
         return;
      }

      if (topLevel) {
         switch(key) {
         // Backing out of the tab bar only sets tab 10. The next paint then releases the images
         // and unpauses the game.
         case -7:
            tab = 10;
            break;
         case -6:
         case -5:
         case -2:
            // Entering a tab prepares its first screen: each case sets the description text, the
            // scroll area and state 1 before topLevel is cleared below.
            switch(tab) {
            case 0:
               return;
            case 1:
               playerIndex = 0;
               slotIndex = 0;
               // An item id of -1 marks an empty slot, so no description is wrapped for it.
               if (GameData.players[playerIndex].itemIds[0] != -1) {
                  showItemInfo(GameData.players[playerIndex].itemIds[0], 105);
               }

               scrolling = true;
               viewHeight = 135;
               state = 1;
               break;
            case 2:
               if (itemCount == 0) {
                  message = "没有任何物品";
                  return;
               }

               pageOffset = 0;
               cursor = 0;
               slotIndex = 0;
               // The item's type code is passed as the slot, so the preview compares the first
               // item against whatever is equipped in the slot with that number.
               previewEquipStats(GameData.itemTable[items[cursor + pageOffset][0]][0] & 255, items[cursor + pageOffset][0]);
               showItemInfo(items[cursor + pageOffset][0], 75);
               scrolling = true;
               viewHeight = 215;
               state = 1;
               break;
            case 3:
               cursor = 0;
               showWrappedText(Player2.getSkillDescription(GameData.players[playerIndex].skillIds[0], GameData.players[playerIndex].skillLevels[0]), 74);
               scrolling = true;
               viewHeight = 215;
               state = 1;
               break;
            case 4:
               if (questCount == 0) {
                  message = "暂时无任务";
                  return;
               }

               cursor = 0;
               scrolling = true;
               viewHeight = 215;
               state = 1;
               // Opening the quest list marks the quests as read.
               GameData.unreadQuest = false;
               break;
            case 5:
               slotIndex = 0;
               state = 1;
               break;
            default:
               break;
            }

            topLevel = false;
            break;
         case -4:
            state = 0;
            slotIndex = 0;
            // Tabs wrap at both ends: right from tab 5 goes to tab 0, and left from tab 0 goes to
            // tab 5.
            tab = ++tab > 5 ? 0 : tab;
            lines.removeAllElements();
            break;
         case -3:
            state = 0;
            slotIndex = 0;
            tab = --tab < 0 ? 5 : tab;
            lines.removeAllElements();
            break;
         default:
            break;
         }

         return;
      }

      switch(tab) {
      case 0:
         return;
      // Equipment tab. State 1 walks players and the six slots; state 2 lists the inventory items
      // that fit the chosen slot.
      case 1:
         if (state == 1) {
            switch(key) {
            case -7:
               slotIndex = 0;
               pageOffset = 0;
               playerIndex = 0;
               state = 0;
               scrollOffset = 0;
               scrolling = false;
               lines.removeAllElements();
               topLevel = true;
               break;
            case -6:
            // Opens the candidate list for the highlighted slot and previews the first candidate,
            // whose index is also cursor + pageOffset because both are 0.
            case -5: {
               pageOffset = 0;
               cursor = 0;
               filterItems(slotIndex);
               int previewSlot;
               byte previewItem;
               // With no candidates, slot -1 makes previewEquipStats leave every delta at 0.
               if (filtered != null) {
                  showItemInfo(items[filtered[cursor + pageOffset]][0], 108);
                  previewSlot = slotIndex;
                  previewItem = items[filtered[0]][0];
               } else {
                  previewSlot = -1;
                  previewItem = 0;
               }

               previewEquipStats(previewSlot, previewItem);
               state = 2;
               break;
            }
            case -4:
               // Next player, wrapping from the last back to 0.
               playerIndex = playerIndex == GameData.players.length - 1 ? 0 : playerIndex + 1;
               if (GameData.players[playerIndex].itemIds[slotIndex] != -1) {
                  showItemInfo(GameData.players[playerIndex].itemIds[slotIndex], 105);
               }
               break;
            case -3:
               // Previous player: index 0 becomes players.length and then loses 1, landing on the
               // last member.
               playerIndex = (playerIndex == 0 ? GameData.players.length : playerIndex) - 1;
               if (GameData.players[playerIndex].itemIds[slotIndex] != -1) {
                  showItemInfo(GameData.players[playerIndex].itemIds[slotIndex], 105);
               }
               break;
            case -2:
               // Slots wrap over 0 to 5, and the description follows the slot only when it holds
               // an item.
               slotIndex = ++slotIndex > 5 ? 0 : slotIndex;
               if (GameData.players[playerIndex].itemIds[slotIndex] != -1) {
                  showItemInfo(GameData.players[playerIndex].itemIds[slotIndex], 105);
               }
               break;
            case -1:
               slotIndex = --slotIndex < 0 ? 5 : slotIndex;
               if (GameData.players[playerIndex].itemIds[slotIndex] != -1) {
                  showItemInfo(GameData.players[playerIndex].itemIds[slotIndex], 105);
               }
               break;
            default:
               break;
            }
         } else if (state == 2) {
            switch(key) {
            case -7:
               if (GameData.players[playerIndex].itemIds[slotIndex] != -1) {
                  showItemInfo(GameData.players[playerIndex].itemIds[slotIndex], 108);
               }

               // Slot -1 zeroes statDelta, so the stat arrows vanish on return to the slot list.
               previewEquipStats(-1, 0);
               state = 1;
               break;
            case -6:
            case -5:
               // useItem equips through equipItem using the statDelta from the last preview and
               // the slot held in slotIndex. On failure it sets message and the list stays open.
               if (filtered != null && useItem(filtered[pageOffset + cursor], playerIndex)) {
                  if (GameData.players[playerIndex].itemIds[slotIndex] != -1) {
                     showItemInfo(GameData.players[playerIndex].itemIds[slotIndex], 108);
                  }

                  previewEquipStats(-1, 0);
                  state = 1;
                  pageOffset = 0;
                  cursor = 0;
               }
               break;
            case -2:
               if (filtered != null) {
                  // The candidate list shows 6 rows. Example with 9 candidates: cursor 5 at
                  // pageOffset 0 moves to 6, which is pulled back to 5 while pageOffset becomes 1,
                  // selecting candidate 6.
                  if (cursor + pageOffset + 1 < filtered.length) {
                     ++cursor;
                     if (cursor == 6) {
                        --cursor;
                        ++pageOffset;
                     }
                  }

                  showItemInfo(items[filtered[cursor + pageOffset]][0], 108);
                  previewEquipStats(slotIndex, items[filtered[cursor + pageOffset]][0]);
               }
               break;
            case -1:
               if (filtered != null) {
                  // Moving up past the top row scrolls the page instead, and stops at pageOffset
                  // 0.
                  --cursor;
                  if (cursor < 0) {
                     ++cursor;
                     --pageOffset;
                     if (pageOffset < 0) {
                        pageOffset = 0;
                     }
                  }

                  showItemInfo(items[filtered[cursor + pageOffset]][0], 108);
                  previewEquipStats(slotIndex, items[filtered[cursor + pageOffset]][0]);
               }
               break;
            default:
               break;
            }
         }
         return;
      // Inventory tab. State 1 is the list, state 2 the action popup, and state 3 the sale
      // confirmation.
      case 2:
         if (state == 1) {
            switch(key) {
            case -7:
               // Leaving clears the deltas so the equipment tab does not show stale arrows.
               for(int index = 0; index < statDelta.length; ++index) {
                  statDelta[index] = 0;
               }

               cursor = 0;
               pageOffset = 0;
               state = 0;
               scrolling = false;
               lines.removeAllElements();
               topLevel = true;
               break;
            case -6:
            case -5:
               // Guards against confirming on an empty inventory.
               if (cursor + pageOffset < itemCount) {
                  // Type 9 items cannot be used or sold; they only raise a popup.
                  if ((GameData.itemTable[items[cursor + pageOffset][0]][0] & 255) != 9) {
                     state = 2;
                     actionIndex = 0;
                     if ((GameData.itemTable[items[cursor + pageOffset][0]][0] & 255) == 100) {
                        primaryLabel = "使用";
                        secondaryLabel = "卖出";
                     } else {
                        primaryLabel = "装备";
                        secondaryLabel = "卖出";
                     }
                  } else {
                     message = "任务物品";
                  }
               }
               break;
            case -4:
               playerIndex = playerIndex == GameData.players.length - 1 ? 0 : playerIndex + 1;
               break;
            case -3:
               playerIndex = (playerIndex == 0 ? GameData.players.length : playerIndex) - 1;
               break;
            case -2:
               if (itemCount != 0) {
                  if (cursor + pageOffset + 1 < itemCount) {
                     ++cursor;
                     // The inventory list shows 8 rows, so the cursor stops at row 7 and
                     // pageOffset advances instead.
                     if (cursor == 8) {
                        --cursor;
                        ++pageOffset;
                     }

                     // The preview is refreshed only when the selection actually moved. The
                     // description below is rewrapped on every press, even at the last item.
                     previewEquipStats(GameData.itemTable[items[cursor + pageOffset][0]][0] & 255, items[cursor + pageOffset][0]);
                  }

                  showItemInfo(items[cursor + pageOffset][0], 75);
               }
               break;
            case -1:
               if (itemCount != 0) {
                  --cursor;
                  if (cursor < 0) {
                     ++cursor;
                     --pageOffset;
                     if (pageOffset < 0) {
                        pageOffset = 0;
                     }

                     previewEquipStats(GameData.itemTable[items[cursor + pageOffset][0]][0] & 255, items[cursor + pageOffset][0]);
                  }

                  showItemInfo(items[cursor + pageOffset][0], 75);
               }
               break;
            default:
               break;
            }
         } else if (state == 2) {
            switch(key) {
            case -7:
               state = 1;
               break;
            case -6:
            case -5:
               // Only type 100 items have the use action. Every other type goes straight to the
               // sale prompt.
               if ((GameData.itemTable[items[cursor + pageOffset][0]][0] & 255) == 100) {
                  switch(actionIndex) {
                  case 0: {
                     int savedSlot = slotIndex;
                     // -1 lets equipItem pick the slot from the item type
                     slotIndex = -1;
                     // If using the last unit of the last item removed its row, the selection
                     // steps back. Example: 3 items with cursor 2 at page 0, after removal
                     // itemCount is 2, so cursor becomes 1.
                     if (useItem(cursor + pageOffset, playerIndex) && cursor + pageOffset >= itemCount) {
                        --cursor;
                        if (cursor < 0) {
                           cursor = 0;
                           if (pageOffset != 0) {
                              --pageOffset;
                           }
                        }
                     }

                     slotIndex = savedSlot;
                     break;
                  }
                  case 1:
                     state = 3;
                     return;
                  default:
                     break;
                  }

                  showItemInfo(items[cursor + pageOffset][0], 75);
                  // The recursive -7 would be eaten as a popup dismissal while message is set. So
                  // message is cleared for the call and then restored, letting the result still
                  // show after returning to the tab bar.
                  if (itemCount == 0) {
                     state = 1;
                     String shown = message;
                     message = "";
                     handleKey(-7);
                     message = shown;
                     return;
                  }

                  state = 1;
               } else {
                  state = 3;
               }
               break;
            case -2:
            case -1:
               if ((GameData.itemTable[items[cursor + pageOffset][0]][0] & 255) == 100) {
                  // Adding 1 then taking modulo 2 makes up and down both toggle between the two
                  // popup rows.
                  actionIndex = ++actionIndex % 2;
               }
               break;
            default:
               break;
            }
         } else if (state == 3) {
            switch(key) {
            case -7:
               state = 2;
               break;
            // Only -6 confirms a sale; -5 does nothing here.
            case -6: {
               byte itemId = items[cursor + pageOffset][0];
               // The sale pays half the price in column 1 with integer division. Example: a price
               // of 75 gives 37 gold.
               gold += GameData.itemTable[itemId][1] / 2;
               removeItemAt(cursor + pageOffset);
               // Sells one unit. When that empties the last row, the selection moves back one
               // entry, and it pulls the page back if the cursor was already on row 0.
               if (cursor + pageOffset >= itemCount) {
                  --cursor;
                  if (cursor < 0) {
                     cursor = 0;
                     if (pageOffset != 0) {
                        --pageOffset;
                     }
                  }
               }

               state = 1;
               showItemInfo(items[cursor + pageOffset][0], 75);
               break;
            }
            default:
               break;
            }
         }
         return;
      // Skill tab. State 1 is the list, state 2 the cost confirmation, state 3 the
      // not-enough-money notice, and state 4 the success notice.
      case 3:
         if (state == 1) {
            switch(key) {
            case -7:
               playerIndex = 0;
               cursor = 0;
               pageOffset = 0;
               state = 0;
               scrolling = false;
               lines.removeAllElements();
               topLevel = true;
               break;
            case -6:
            case -5:
               // An upgrade is offered only when getUpgradeStatus returns 0. The cost is
               // GraphicsUtil.checkLevel's argument, and its result picks between confirmation and
               // the not-enough notice.
               if (GameData.players[playerIndex].getUpgradeStatus(upgradeable[cursor + pageOffset]) == 0) {
                  if (GraphicsUtil.checkLevel((GameData.players[playerIndex].getSkillLevel(upgradeable[cursor + pageOffset]) + 1) * 2000)) {
                     state = 2;
                  } else {
                     state = 3;
                  }
               }
               break;
            case -4:
               playerIndex = playerIndex == GameData.players.length - 1 ? 0 : playerIndex + 1;
               cursor = 0;
               pageOffset = 0;
               // Switching player jumps back to the first entry. The wrap here at width 162 is
               // replaced by paint, which rewraps the description at width 74 on every frame.
               showWrappedText(Player2.getSkillDescription(upgradeable[cursor + pageOffset], GameData.players[playerIndex].getSkillLevel(upgradeable[cursor + pageOffset])), 162);
               break;
            case -3:
               playerIndex = (playerIndex == 0 ? GameData.players.length : playerIndex) - 1;
               cursor = 0;
               pageOffset = 0;
               showWrappedText(Player2.getSkillDescription(upgradeable[cursor + pageOffset], GameData.players[playerIndex].getSkillLevel(upgradeable[cursor + pageOffset])), 162);
               break;
            case -2:
               // The skill list pages after 7 rows even though paint draws 8.
               if (cursor + pageOffset + 1 < upgradeable.length) {
                  ++cursor;
                  if (cursor == 7) {
                     --cursor;
                     ++pageOffset;
                  }
               }

               showWrappedText(Player2.getSkillDescription(upgradeable[cursor + pageOffset], GameData.players[playerIndex].getSkillLevel(upgradeable[cursor + pageOffset])), 162);
               break;
            case -1:
               --cursor;
               if (cursor < 0) {
                  ++cursor;
                  --pageOffset;
                  if (pageOffset < 0) {
                     pageOffset = 0;
                  }
               }

               showWrappedText(Player2.getSkillDescription(upgradeable[cursor + pageOffset], GameData.players[playerIndex].getSkillLevel(upgradeable[cursor + pageOffset])), 162);
               break;
            default:
               break;
            }
         } else if (state == 2) {
            switch(key) {
            case -7:
               state = 1;
               break;
            case -6:
            case -5:
               // The cost grows with the current level: (level + 1) * 2000. Example: a skill at
               // level 2 costs 6000.
               gold -= (GameData.players[playerIndex].getSkillLevel(upgradeable[cursor + pageOffset]) + 1) * 2000;
               // The level array is indexed by list position (cursor + pageOffset), not by skill
               // id.
               ++GameData.players[playerIndex].skillLevels[cursor + pageOffset];
               state = 4;
               break;
            default:
               break;
            }
         } else if (state == 3 || state == 4) {
            switch(key) {
            case -7:
            case -6:
            case -5:
               state = 1;
               break;
            default:
               break;
            }
         }
         return;
      // Quest tab. Paint rewraps and draws the description of the highlighted quest on each frame,
      // so key handling only moves the cursor.
      case 4:
         if (state == 1) {
            switch(key) {
            case -7:
               state = 0;
               scrolling = false;
               lines.removeAllElements();
               topLevel = true;
               break;
            case -6:
            case -5:
               break;
            case -2:
               // The quest list pages after 7 rows, and the cursor cannot pass the last quest.
               if (cursor + pageOffset + 1 < questCount) {
                  ++cursor;
                  if (cursor == 7) {
                     --cursor;
                     ++pageOffset;
                  }
               }
               break;
            case -1:
               --cursor;
               if (cursor < 0) {
                  ++cursor;
                  --pageOffset;
                  if (pageOffset < 0) {
                     pageOffset = 0;
                  }
               }
               break;
            default:
               break;
            }
         }
         return;
      // System tab. State 1 is its six-row menu, 2 and 3 the save and load slot lists, 4 the help
      // pages, 5 the quit prompt, and 6 and 7 the save and load confirmations.
      case 5:
         switch(state) {
         case 1:
            switch(key) {
            case -7:
               state = 0;
               topLevel = true;
               break;
            case -6:
            case -5:
               // Menu rows: 0 returns to the game, 1 save, 2 load, 3 sound on or off, 4 help, 5
               // quit.
               switch(slotIndex) {
               case 0:
                  tab = 10;
                  return;
               case 1:
                  slotIndex = 0;
                  state = 2;
                  break;
               case 2:
                  slotIndex = 0;
                  state = 3;
                  break;
               case 3:
                  // Turning sound on reloads and restarts the music, and turning it off stops it.
                  // The menu stays in state 1 either way.
                  Screen2.soundEnabled = !Screen2.soundEnabled;
                  if (Screen2.soundEnabled) {
                     Screen2.music.load(-1);
                     Screen2.music.start();
                     return;
                  }

                  Screen2.music.stop();
                  return;
               case 4:
                  // Help opens on page 0, which shows menuTexts[1] wrapped to 220 pixels in a
                  // 180-pixel scrolling view.
                  scrollTimer = 0;
                  scrollOffset = 0;
                  scrolling = true;
                  viewHeight = 180;
                  lines.removeAllElements();
                  GraphicsUtil.wrapTextByWidth(lines, MonsterTable.menuTexts[1], 220);
                  slotIndex = 0;
                  state = 4;
                  break;
               case 5:
                  state = 5;
                  break;
               default:
                  break;
               }
               break;
            case -4:
            case -3:
               break;
            case -2:
               slotIndex = ++slotIndex > 5 ? 0 : slotIndex;
               break;
            case -1:
               slotIndex = --slotIndex < 0 ? 5 : slotIndex;
               break;
            default:
               break;
            }
            return;
         case 2:
         case 3:
            switch(key) {
            case -7:
               // Going back restores the menu highlight to the row that opened the list: state 2
               // returns to row 1 and state 3 to row 2.
               slotIndex = state - 1;
               state = 1;
               break;
            case -6:
            case -5:
               // Saving always reaches its confirmation. Loading needs the slot's first field to
               // differ from the empty-record text.
               if (state == 2) {
                  state += 4;
                  break;
               }

               if (!Screen2.saveRecords[slotIndex][0].equals("无记录")) {
                  state += 4;
                  break;
               }
               return;
            case -2:
               // Save slots wrap over 0 to 2.
               slotIndex = ++slotIndex > 2 ? 0 : slotIndex;
               break;
            case -1:
               slotIndex = --slotIndex < 0 ? 2 : slotIndex;
               break;
            default:
               break;
            }
            return;
         case 4:
            switch(key) {
            case -7:
               scrolling = false;
               slotIndex = 4;
               state = 1;
               lines.removeAllElements();
               break;
            case -6:
               break;
            case -4:
            case -3:
               // Left and right turn the three help pages, wrapping over 0 to 2, and restart the
               // scroll.
               if (key == -3) {
                  slotIndex = --slotIndex < 0 ? 2 : slotIndex;
               } else if (key == -4) {
                  slotIndex = ++slotIndex > 2 ? 0 : slotIndex;
               }

               scrollTimer = 0;
               scrollOffset = 0;
               // Pages 0 and 1 show menuTexts[slotIndex * 2 + 1]. Example: page 1 shows
               // menuTexts[3].
               if (slotIndex < 2) {
                  lines.removeAllElements();
                  GraphicsUtil.wrapTextByWidth(lines, MonsterTable.menuTexts[slotIndex * 2 + 1], 220);
                  break;
               }

               lines.removeAllElements();

               // Page 2 appends every text from menuTexts[5] onward into one scrolling block.
               for(int index = 0; index < MonsterTable.menuTexts.length - 5; ++index) {
                  GraphicsUtil.wrapTextByWidth(lines, MonsterTable.menuTexts[5 + index], 220);
               }
               break;
            default:
               break;
            }
            return;
         case 5:
            switch(key) {
            case -7:
               state = 1;
               break;
            case -6:
               // Only -6 confirms quitting. It zeroes gold before switching the application to
               // scene 3.
               state = 0;
               gold = 0;
               GameMIDlet.instance.switchScene(3);
               break;
            default:
               break;
            }
            return;
         case 6:
            switch(key) {
            case -6:
            case -5:
               saveGame(slotIndex);
               // falls through: back to the slot list after saving
            case -7:
               // Subtracting 4 returns from confirmation 6 to the save list (2) with the same slot
               // still highlighted.
               state -= 4;
               break;
            default:
               break;
            }
            return;
         case 7:
            switch(key) {
            case -7:
               state -= 4;
               break;
            case -6:
            case -5:
               // After starting the load, the menu fields are reset so the menu opens fresh on tab
               // 0 next time.
               loadGame(slotIndex);
               tab = 0;
               state = 0;
               playerIndex = 0;
               slotIndex = 0;
               cursor = 0;
               pageOffset = 0;
               select = 0;
               return;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Fills statDelta with the change from replacing the item in slot with itemId. Every entry is
    * zeroed first, so slot -1 or an unknown slot clears the preview.
    */
   private static void previewEquipStats(int slot, int itemId) {
      statDelta[0] = 0;
      statDelta[1] = 0;
      statDelta[2] = 0;
      statDelta[3] = 0;
      statDelta[4] = 0;
      statDelta[5] = 0;
      statDelta[6] = 0;
      statDelta[7] = 0;
      // Slot 0 maps item columns 2, 3 and 4 to strength, wisdom and crit. Slots 1 to 3 map columns
      // 2, 4 and 3 to defense, dodge and resistance. The equipped item's same columns are
      // subtracted when the slot is occupied.
      switch(slot) {
      case 0:
         if (GameData.players[playerIndex].itemIds[slot] != -1) {
            // Example: a new item with column 2 at 30, replacing one with 20, gives strength +10.
            statDelta[0] = GameData.itemTable[itemId][2] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][2];
            statDelta[3] = GameData.itemTable[itemId][3] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][3];
            statDelta[5] = GameData.itemTable[itemId][4] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][4];
         } else {
            statDelta[0] = GameData.itemTable[itemId][2];
            statDelta[3] = GameData.itemTable[itemId][3];
            statDelta[5] = GameData.itemTable[itemId][4];
         }
         break;
      case 1:
         if (GameData.players[playerIndex].itemIds[slot] != -1) {
            statDelta[1] = GameData.itemTable[itemId][2] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][2];
            statDelta[2] = GameData.itemTable[itemId][4] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][4];
            statDelta[4] = GameData.itemTable[itemId][3] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][3];
         } else {
            statDelta[1] = GameData.itemTable[itemId][2];
            statDelta[2] = GameData.itemTable[itemId][4];
            statDelta[4] = GameData.itemTable[itemId][3];
         }
         break;
      case 2:
         if (GameData.players[playerIndex].itemIds[slot] != -1) {
            statDelta[1] = GameData.itemTable[itemId][2] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][2];
            statDelta[2] = GameData.itemTable[itemId][4] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][4];
            statDelta[4] = GameData.itemTable[itemId][3] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][3];
         } else {
            statDelta[1] = GameData.itemTable[itemId][2];
            statDelta[2] = GameData.itemTable[itemId][4];
            statDelta[4] = GameData.itemTable[itemId][3];
         }
         break;
      case 3:
         if (GameData.players[playerIndex].itemIds[slot] != -1) {
            statDelta[1] = GameData.itemTable[itemId][2] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][2];
            statDelta[2] = GameData.itemTable[itemId][4] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][4];
            statDelta[4] = GameData.itemTable[itemId][3] - GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][3];
         } else {
            statDelta[1] = GameData.itemTable[itemId][2];
            statDelta[2] = GameData.itemTable[itemId][4];
            statDelta[4] = GameData.itemTable[itemId][3];
         }
         break;
      case 4:
      case 5:
         // Slots 4 and 5 take either type: type 7 counts like a weapon (strength, wisdom, crit),
         // and any other type adds max HP and max MP from columns 2 and 3.
         if ((GameData.itemTable[itemId][0] & 255) == 7) {
            statDelta[0] = GameData.itemTable[itemId][2];
            statDelta[3] = GameData.itemTable[itemId][3];
            statDelta[5] = GameData.itemTable[itemId][4];
         } else {
            statDelta[6] = GameData.itemTable[itemId][2];
            statDelta[7] = GameData.itemTable[itemId][3];
         }

         // The current item's contribution is subtracted by its own type, so swapping a type 7
         // item for another type can lower one group of stats while raising the other.
         if (GameData.players[playerIndex].itemIds[slot] != -1) {
            if ((GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][0] & 255) == 7) {
               statDelta[0] -= GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][2];
               statDelta[3] -= GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][3];
               statDelta[5] -= GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][4];
            } else {
               statDelta[6] -= GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][2];
               statDelta[7] -= GameData.itemTable[GameData.players[playerIndex].itemIds[slot]][3];
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the whole menu each call: frame, tab bar, party bars and gold, then the page for tab
    * and state, then any popup. The case for tab 10 tears the menu down instead.
    */
   public static void paint(Graphics g) {
      drawBox(g, 0, 0, Screen2.width, Screen2.height, 5061169);
      g.setClip(0, 0, Screen2.width, Screen2.height);
      g.setColor(10975288);
      g.drawLine(3, 26, Screen2.width - 3, 26);
      g.fillRect(3, 29, Screen2.width - 6, 15);
      g.setColor(16767884);
      g.drawLine(3, 27, Screen2.width - 3, 27);
      g.fillRect(3, 30, Screen2.width - 6, 13);

      // Six tab icons, 32 pixels apart. The current tab uses frame 1 of its icon plus a label from
      // images[12].
      for(int index = 0; index < 6; ++index) {
         if (tab == index) {
            GraphicsUtil.drawImageSliceRight(g, images[2], 1, index, 30 + index * 32, 5, 20, 20);
            GraphicsUtil.drawImageSliceTop(g, images[12], index, 29 + index * 32, 31, 35, 11);
         } else {
            GraphicsUtil.drawImageSliceRight(g, images[2], 0, index, 30 + index * 32, 5, 20, 20);
         }
      }

      // One 80-pixel column per party member: a face chosen by classId, then HP, MP and energy
      // bars, each drawn as an empty bar and then a clipped full bar.
      for(int index = 0; index < GameData.players.length; ++index) {
         GraphicsUtil.drawImageSlice(g, images[16], GameData.players[index].classId, 6 + index * 80, Screen2.height - 50, 27, 27);
         GraphicsUtil.drawImageSliceTop(g, images[7], 0, index * 80 + 33, Screen2.height - 50, 47, 9);
         GraphicsUtil.drawImageSliceTop(g, images[7], 0, index * 80 + 33, Screen2.height - 50 + 11, 47, 9);
         GraphicsUtil.drawImageSliceTop(g, images[7], 0, index * 80 + 33, Screen2.height - 50 + 22, 47, 9);
         // The full bar is clipped to a width scaled from the stat to the 47-pixel bar, and the
         // image is drawn 9, 18 or 27 pixels above the clip so that a different 9-pixel row of
         // images[7] shows for each bar.
         g.setClip(33 + index * 80, 270, GraphicsUtil.scaleValue(47, GameData.players[index].hp, GameData.players[index].maxHp), 9);
         g.drawImage(images[7], 33 + index * 80, 261, 0);
         g.setClip(33 + index * 80, 281, GraphicsUtil.scaleValue(47, GameData.players[index].mp, GameData.players[index].maxMp), 9);
         g.drawImage(images[7], 33 + index * 80, 263, 0);
         g.setClip(33 + index * 80, 292, GraphicsUtil.scaleValue(47, GameData.players[index].energy, GameData.players[index].maxEnergy), 9);
         g.drawImage(images[7], 33 + index * 80, 265, 0);
         // Each bar reads current / max, with the separator taken from frame 10 of the digit
         // image.
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[index].hp, 58 + index * 80, Screen2.height - 53, 5, 7, 4, false);
         GraphicsUtil.drawImageSlice(g, images[3], 10, 58 + index * 80, Screen2.height - 53, 5, 7);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[index].maxHp, 63 + index * 80, Screen2.height - 53, 5, 7, 4, true);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[index].mp, 58 + index * 80, Screen2.height - 53 + 11, 5, 7, 4, false);
         GraphicsUtil.drawImageSlice(g, images[3], 10, 58 + index * 80, Screen2.height - 53 + 11, 5, 7);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[index].maxMp, 63 + index * 80, Screen2.height - 53 + 11, 5, 7, 4, true);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[index].energy, 58 + index * 80, Screen2.height - 53 + 22, 5, 7, 4, false);
         GraphicsUtil.drawImageSlice(g, images[3], 10, 58 + index * 80, Screen2.height - 53 + 22, 5, 7);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[index].maxEnergy, 63 + index * 80, Screen2.height - 53 + 22, 5, 7, 4, true);
      }

      g.setClip(22, Screen2.height - 19, 196, 16);
      g.setColor(16768391);
      g.fillRect(22, Screen2.height - 19, 196, 16);
      g.setColor(10975288);
      g.drawRect(22, Screen2.height - 19, 195, 15);
      g.drawImage(images[8], Screen2.centerX - 5, Screen2.height - 17, 0);
      GraphicsUtil.drawNumberRight(g, images[3], gold, Screen2.centerX - 5 + 20, Screen2.height - 14, 5, 7, 4, true);
      GraphicsUtil.drawImageSlice(g, images[1], 0, 0, Screen2.height - 20, 21, 20);
      GraphicsUtil.drawImageSlice(g, images[1], 1, Screen2.width - 21, Screen2.height - 20, 21, 20);
      switch(tab) {
      case 0:
         for(int index = 0; index < GameData.players.length; ++index) {
            drawPlayerCard(g, 4 + index * 80, 45, index);
         }
         break;
      case 1: {
         // Equipment page: stat icons and values at the top, then the stat delta arrows, the
         // player's pose, the scrolling description, and finally the slot list or the candidate
         // list.
         for(int row = 0; row < 6; ++row) {
            GraphicsUtil.drawImageSliceRight(g, images[15], 1, row, 129, 47 + 13 * row, 11, 11);
         }

         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[playerIndex].strength, 154, 50, 5, 7, 4, false);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[playerIndex].defense, 154, 63, 5, 7, 4, false);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[playerIndex].getDodgePercent(), 154, 76, 5, 7, 4, false);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[playerIndex].wisdom, 154, 89, 5, 7, 4, false);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[playerIndex].resistance, 154, 102, 5, 7, 4, false);
         GraphicsUtil.drawNumberRight(g, images[3], GameData.players[playerIndex].getCritPercent(), 154, 115, 5, 7, 4, false);

         for(int row = 0; row < 6; ++row) {
            // Only nonzero deltas are drawn, with frame 0 of images[4] for a gain or frame 1 for a
            // loss and the absolute value beside it.
            if (statDelta[row] != 0) {
               // rows 2 and 5 are shown divided by 100
               if (statDelta[row] > 0) {
                  GraphicsUtil.drawImageSlice(g, images[4], 0, 155, 50 + row * 13, 7, 7);
                  if (row != 2 && row != 5) {
                     GraphicsUtil.drawNumberCentered(g, images[5], 0, Math.abs(statDelta[row]), 162, 50 + row * 13, 5, 7, 4, false);
                  } else {
                     GraphicsUtil.drawNumberCentered(g, images[5], 0, Math.abs(statDelta[row] / 100), 162, 50 + row * 13, 5, 7, 4, false);
                  }
               } else {
                  GraphicsUtil.drawImageSlice(g, images[4], 1, 155, 50 + row * 13, 7, 7);
                  if (row != 2 && row != 5) {
                     GraphicsUtil.drawNumberCentered(g, images[5], 1, Math.abs(statDelta[row]), 162, 50 + row * 13, 5, 7, 4, false);
                  } else {
                     GraphicsUtil.drawNumberCentered(g, images[5], 1, Math.abs(statDelta[row] / 100), 162, 50 + row * 13, 5, 7, 4, false);
                  }
               }
            }
         }

         drawFrame(g, 182, 51, 51, 69, 13784162);
         g.fillRect(183, 52, 49, 67);
         // Sequence 5 is set only for this draw. The saved sequence and then the saved frame are
         // put back, so the menu leaves the player's own animation state as it found it.
         int frame = GameData.players[playerIndex].frameIndex;
         int sequence = GameData.players[playerIndex].sequenceIndex;
         GameData.players[playerIndex].setSequence(5);
         GameData.players[playerIndex].drawAt(g, 207, 120);
         GameData.players[playerIndex].setSequence(sequence);
         GameData.players[playerIndex].setFrame(frame);
         drawPanel(g, 120, 127, 116, 139, 5061169);
         // The description area is clipped to viewHeight, and lines move up by scrollOffset.
         g.setClip(123, 133, 109, viewHeight);
         g.setColor(6039296);

         for(int line = 0; line < lines.size(); ++line) {
            g.drawString((String)lines.elementAt(line), 125, 133 + line * GraphicsUtil.lineHeight - scrollOffset, 20);
         }

         drawPanel(g, 4, 45, 115, 221, 5061169);
         drawBox(g, 7, 50, 108, 27, 5061169);
         switch(state) {
         case 1:
            GraphicsUtil.drawImageSliceTop(g, images[12], slotIndex + 9, 44, 58, 35, 11);
            // falls through: the slot list is drawn in both states
         case 0:
            for(int slot = 0; slot < 6; ++slot) {
               String name = "";
               if (GameData.players[playerIndex].itemIds[slot] != -1) {
                  name = GameData.itemTexts[GameData.players[playerIndex].itemIds[slot]][0];
               }

               // The sixth slot reuses icon 4, so slots 4 and 5 look alike.
               drawSlot(g, name, slot == 5 ? 4 : slot, 10, 88 + slot * 30, 100, 22);
            }

            if (state == 1) {
               g.setClip(0, 0, Screen2.width, Screen2.height);
               GraphicsUtil.drawRegionImage(g, images[0], 0, 0, 12, 10, 4, 96 + slotIndex * 30, 0);
               GraphicsUtil.drawRegionImage(g, images[14], 0, 0, 10, 12, 16 + playerIndex * 80, 264, 0);
            }
            break;
         case 2:
            // The candidate list fills 6 rows from pageOffset, using the icon of the chosen slot
            // and leaving empty rows blank.
            for(int row = 0; row < 6; ++row) {
               String name = "";
               if (filtered != null && pageOffset + row < filtered.length) {
                  name = GameData.itemTexts[items[filtered[pageOffset + row]][0]][0];
               }

               drawSlot(g, name, slotIndex == 5 ? 4 : slotIndex, 10, 88 + row * 30, 100, 22);
            }

            g.setClip(0, 0, Screen2.width, Screen2.height);
            GraphicsUtil.drawRegionImage(g, images[0], 0, 0, 12, 10, 4, 96 + cursor * 30, 0);
            break;
         default:
            break;
         }
         break;
      }
      case 2:
         // Inventory page: 8 rows of name and count, 25 pixels apart, with a scroll bar for the
         // list position.
         drawPanel(g, 4, 45, 147, 221, 5061169);
         drawFrame(g, 8, 55, 139, 206, 10975288);
         g.drawLine(17, 80, 122, 80);

         for(int row = 0; row < 8; ++row) {
            if (row + pageOffset < itemCount) {
               g.setColor(0);
               g.drawString(GameData.itemTexts[items[row + pageOffset][0]][0], 23, 61 + row * 25, 20);
               g.drawString("" + items[row + pageOffset][1], 100, 61 + row * 25, 20);
            }

            g.setColor(10975288);
            g.drawLine(17, 80 + row * 25, 122, 80 + row * 25);
         }

         // The scroll bar counts pages of 8 against itemCount, using pageOffset as the position.
         drawScrollBar(g, 134, 89, 162, itemCount, 8, pageOffset);
         if (state >= 1) {
            g.setClip(0, 0, Screen2.width, Screen2.height);
            GraphicsUtil.drawRegionImage(g, images[0], 0, 0, 12, 10, 4, 65 + cursor * 25, 0);
            GraphicsUtil.drawRegionImage(g, images[14], 0, 0, 10, 12, 16 + playerIndex * 80, 264, 0);
         }

         if (state == 2) {
            // Consumables get a two-row use/sell popup. Other items show only the sell label, and
            // actionIndex stays 0 for them.
            if ((GameData.itemTable[items[cursor + pageOffset][0]][0] & 255) == 100) {
               drawPanel(g, 65, 80, 65, 50, 5061169);
               g.setColor(0);
               g.drawString(primaryLabel, 90, 85, 0);
               g.drawString(secondaryLabel, 90, 105, 0);
            } else {
               drawPanel(g, 65, 80, 65, 30, 5061169);
               g.setColor(0);
               g.drawString(secondaryLabel, 90, 85, 0);
            }

            g.drawImage(images[0], 70, 90 + actionIndex * 20, 0);
         }

         drawPanel(g, 152, 45, 84, 220, 5061169);
         g.setClip(157, 50, 74, viewHeight);

         for(int line = 0; line < lines.size(); ++line) {
            g.drawString((String)lines.elementAt(line), 157, 50 + line * GraphicsUtil.lineHeight - scrollOffset, 20);
         }

         if (state == 3) {
            g.setColor(0);
            g.setClip(0, 0, Screen2.width, Screen2.height);
            g.fillRect(0, 0, Screen2.width, Screen2.height);
            g.setColor(-1);
            // Uses the same halved price as the sale in handleKey, so the shown amount matches
            // what is paid.
            g.drawString("卖出可获得" + GameData.itemTable[items[cursor + pageOffset][0]][1] / 2 + "金钱", Screen2.centerX, Screen2.centerY, 17);
            g.drawString("是", 0, Screen2.height, 36);
            g.drawString("否", Screen2.width, Screen2.height, 40);
         }
         break;
      // Skill page. It rebuilds upgradeable, rewraps the description while keeping its scroll, and
      // draws up to 8 rows.
      case 3: {
         drawPanel(g, 4, 45, 147, 221, 5061169);
         drawFrame(g, 8, 55, 139, 206, 10975288);
         g.drawLine(17, 80, 122, 80);
         upgradeable = null;
         upgradeable = new int[GameData.players[playerIndex].skillIds.length + GameData.players[playerIndex].passiveIds.length];

         for(int index = 0; index < GameData.players[playerIndex].skillIds.length; ++index) {
            upgradeable[index] = GameData.players[playerIndex].skillIds[index];
         }

         for(int index = 0; index < GameData.players[playerIndex].passiveIds.length; ++index) {
            // Passive ids are written from index 4, so they sit right after the skills only when
            // there are exactly four skill ids.
            upgradeable[index + 4] = GameData.players[playerIndex].passiveIds[index];
         }

         // rewrapping the description must not restart the scrolling
         int savedTimer = scrollTimer;
         int savedOffset = scrollOffset;
         int savedStep = scrollStep;
         // Rewrapping each frame at width 74 keeps the text in step with level changes. The saved
         // scroll fields are restored right after.
         showWrappedText(Player2.getSkillDescription(upgradeable[cursor + pageOffset], GameData.players[playerIndex].getSkillLevel(upgradeable[cursor + pageOffset])), 74);
         scrollTimer = savedTimer;
         scrollOffset = savedOffset;
         scrollStep = savedStep;

         for(int row = 0; row < 8; ++row) {
            if (row + pageOffset < upgradeable.length) {
               g.setColor(0);
               g.drawString(Player2.skillDescriptions[upgradeable[row + pageOffset]][0], 60, 79 + row * 25, 36);
               g.setClip(15, 56 + row * 25, 100, 23);
               // images[20] is a strip of 23-pixel rows. Shifting it up by getUpgradeStatus * 23
               // inside a 23-pixel clip shows the row for that status.
               g.drawImage(images[20], 13, 56 + row * 25 - GameData.players[playerIndex].getUpgradeStatus(upgradeable[row + pageOffset]) * 23, 0);
               g.setClip(0, 0, Screen2.width, Screen2.height);
            }

            g.setColor(10975288);
            g.drawLine(15, 80 + row * 25, 140, 80 + row * 25);
         }

         drawPanel(g, 152, 45, 84, 220, 5061169);
         g.setClip(157, 50, 74, viewHeight);

         for(int line = 0; line < lines.size(); ++line) {
            g.drawString((String)lines.elementAt(line), 157, 50 + line * GraphicsUtil.lineHeight - scrollOffset, 20);
         }

         if (state == 1) {
            g.setClip(0, 0, Screen2.width, Screen2.height);
            GraphicsUtil.drawRegionImage(g, images[0], 0, 0, 12, 10, 4, 65 + cursor * 25, 0);
            GraphicsUtil.drawRegionImage(g, images[14], 0, 0, 10, 12, 16 + playerIndex * 80, 264, 0);
         } else if (state == 2) {
            g.setClip(0, 0, Screen2.width, Screen2.height);
            g.setColor(0);
            g.fillRect(0, 0, Screen2.width, Screen2.height);
            g.setColor(-1);
            // The cost shown here uses the same formula that handleKey subtracts on confirmation.
            g.drawString("升级需要" + (GameData.players[playerIndex].getSkillLevel(upgradeable[cursor + pageOffset]) + 1) * 2000 + "两", Screen2.centerX, Screen2.centerY, 17);
            g.drawString("确定", 0, Screen2.height, 36);
            g.drawString("返回", Screen2.width, Screen2.height, 40);
         } else if (state == 3) {
            g.setClip(0, 0, Screen2.width, Screen2.height);
            g.setColor(0);
            g.fillRect(0, 0, Screen2.width, Screen2.height);
            g.setColor(-1);
            g.drawString("金钱不够", Screen2.centerX, Screen2.centerY, 17);
         } else if (state == 4) {
            g.setClip(0, 0, Screen2.width, Screen2.height);
            g.setColor(0);
            g.fillRect(0, 0, Screen2.width, Screen2.height);
            g.setColor(-1);
            g.drawString("升级成功", Screen2.centerX, Screen2.centerY, 17);
         }
         break;
      }
      case 4:
         drawPanel(g, 4, 45, 102, 221, 5061169);
         drawFrame(g, 8, 50, 94, 211, 10975288);

         for(int row = 0; row < 8; ++row) {
            g.drawLine(19, 75 + row * 25, 90, 75 + row * 25);
         }

         g.setColor(0);

         // Quest titles are questTexts[id * 6]: six strings per quest, with the description at
         // offset 4 below.
         for(int index = pageOffset; index < questCount && index < pageOffset + 8; ++index) {
            g.drawString(GameData.questTexts[quests[index] * 6], 20, 75 + (index - pageOffset) * 23, 36);
         }

         drawPanel(g, 107, 45, 129, 221, 5061169);
         if (state == 1) {
            g.setClip(0, 0, Screen2.width, Screen2.height);
            GraphicsUtil.drawRegionImage(g, images[0], 0, 0, 12, 10, 4, 60 + cursor * 25, 0);
            lines.removeAllElements();
            // The quest description is rewrapped every frame. It is drawn with + scrollOffset,
            // unlike the other pages, which subtract it.
            GraphicsUtil.wrapTextByWidth(lines, GameData.questTexts[quests[cursor + pageOffset] * 6 + 4], 115);
            g.setClip(10, 167, 160, 60);
            g.setColor(0);
            g.setClip(0, 0, Screen2.width, Screen2.height);

            for(int line = 0; line < lines.size(); ++line) {
               g.drawString((String)lines.elementAt(line), 115, 50 + line * 20 + scrollOffset, 0);
            }
         }
         break;
      case 5:
         switch(state) {
         case 0:
         case 1:
            drawPanel(g, 4, 45, 233, 221, 5061169);

            for(int row = 0; row < 6; ++row) {
               GraphicsUtil.drawImageSliceTop(g, images[11], row, 98, 91 + row * 23, 47, 11);
            }

            // The sound row shows frame 0 of images[17] when sound is on and frame 1 when it is
            // off.
            GraphicsUtil.drawImageSlice(g, images[17], Screen2.soundEnabled ? 0 : 1, 132, 160, 11, 11);
            if (state == 1) {
               g.setClip(0, 0, Screen2.width, Screen2.height);
               GraphicsUtil.drawRegionImage(g, images[0], 0, 0, 12, 10, 84, 92 + slotIndex * 23, 0);
            }
            break;
         case 2:
         case 3:
         case 6:
         case 7: {
            drawPanel(g, 4, 45, 233, 221, 5061169);

            // Three save slots, with the highlighted one framed in a lighter colour. The name and
            // the time field are drawn, while the date field is not.
            for(int row = 0; row < 3; ++row) {
               drawPanel(g, 19, 50 + row * 71, 212, 68, 16767884);
               if (slotIndex == row) {
                  drawFrame(g, 23, 54 + row * 71, 204, 60, 16777215);
                  g.setColor(0);
               } else {
                  drawFrame(g, 23, 54 + row * 71, 204, 60, 10975288);
                  g.setColor(10975288);
               }

               g.drawString(Screen2.saveRecords[row][0], Screen2.centerX, 60 + row * 71, 17);
               g.drawString(Screen2.saveRecords[row][2], Screen2.centerX, 80 + row * 71, 17);
            }

            String prompt = null;
            if (state == 6) {
               // The save prompt asks to replace when the slot holds a record and to store when it
               // is empty. The load confirmation has a fixed prompt.
               prompt = !Screen2.saveRecords[slotIndex][0].equals("无记录") ? "是否替换记录" : "是否存储记录";
            } else if (state == 7) {
               prompt = "读取记录?(sampleUser修改)";
            }

            if (prompt != null) {
               drawBox(g, 10, Screen2.centerY - 20, 220, 30, 15974755);
               g.setClip(10, Screen2.centerY - 20, 220, 30);
               g.setColor(6039296);
               g.drawString(prompt, Screen2.centerX, Screen2.centerY - 15, 17);
            }
            break;
         }
         case 4:
            // Help page: three page labels with an arrow over slotIndex, and scrolling text in a
            // 220-pixel-wide area.
            drawBox(g, 4, 45, 233, 30, 5061169);

            for(int column = 0; column < 3; ++column) {
               GraphicsUtil.drawImageSliceTop(g, images[11], column + 6, 35 + column * 61, 54, 47, 11);
            }

            g.setClip(0, 0, Screen2.width, Screen2.height);
            GraphicsUtil.drawRegionImage(g, images[0], 0, 0, 12, 10, 23 + slotIndex * 61, 54, 0);
            drawPanel(g, 4, 76, 233, 190, 5061169);
            g.setClip(4, 80, 220, viewHeight);
            g.setColor(0);

            for(int line = 0; line < lines.size(); ++line) {
               g.drawString((String)lines.elementAt(line), 10, 80 + line * GraphicsUtil.lineHeight - scrollOffset, 20);
            }
            break;
         case 5:
            drawPanel(g, 4, 45, 233, 221, 5061169);
            g.drawString("是否退出游戏", Screen2.centerX, 140, 17);
            break;
         default:
            break;
         }
         break;
      case 10:
         // The leave request is acted on here: images are dropped and the game is unpaused in mode
         // 0. resetMenu must run before the menu is painted again.
         releaseImages();
         GameData.paused = false;
         GameData.mode = 0;
         break;
      default:
         break;
      }

      // The popup is drawn last so that it covers any page.
      if (!message.equals("")) {
         drawBox(g, 10, Screen2.centerY - 20, 220, 30, 15974755);
         g.setClip(10, Screen2.centerY - 20, 220, 30);
         g.setColor(6039296);
         g.drawString(message, Screen2.centerX, Screen2.centerY - 15, 17);
      }

   }

   /**
    * Draws a track and a thumb sized by the number of scroll positions. Example: height 162, total
    * 12 and visible 8 give 5 positions and a 32-pixel thumb, and offset 2 puts the thumb at 162 *
    * 10000 / 5 * 2 / 10000 = 64. The 10000 scale keeps the fraction before multiplying by offset.
    */
   private static void drawScrollBar(Graphics g, int x, int y, int height, int total, int visible, int offset) {
      g.setClip(x, y, 5, height);
      g.setColor(10975283);
      g.drawRect(x + 1, y, 2, height - 1);
      int steps;
      // With no more entries than rows, one position is used, so the thumb fills the whole track.
      if ((steps = total - visible + 1) <= 0) {
         steps = 1;
      }

      int thumbHeight = height / steps;
      int thumbY = height * 10000 / steps * offset / 10000;
      g.setColor(16770220);
      g.fillRect(x, y + thumbY, 5, thumbHeight);
      g.setColor(8806445);
      g.drawRect(x, y + thumbY, 4, thumbHeight - 1);
   }

   /**
    * A slot row: filled background, an icon frame from images[10], and text clipped to the row.
    */
   private static void drawSlot(Graphics g, String text, int icon, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      g.setColor(15974755);
      g.fillRect(x, y, width - 1, height);
      g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
      GraphicsUtil.drawImageSlice(g, images[10], icon, x, y, 22, 22);
      g.setClip(x, y, width, height);
      g.setColor(0);
      g.drawString(text, x + 28, y + 2, 0);
   }

   /**
    * One party card on tab 0: name label per party position, level, pose, six stats, and the two
    * experience values.
    */
   private static void drawPlayerCard(Graphics g, int x, int y, int player) {
      drawPanel(g, x, y, 76, 221, 5061169);
      drawBox(g, x + 4, y + 5, 68, 26, 5061169);
      drawFrame(g, x + 4, y + 34, 68, 183, 10975288);
      drawFrame(g, x + 8, y + 62, 60, 56, 13784162);
      g.fillRect(x + 9, y + 63, 58, 54);
      int frame = GameData.players[player].frameIndex;
      int sequence = GameData.players[player].sequenceIndex;
      GameData.players[player].setSequence(5);
      GameData.players[player].drawAt(g, x + 40, 162);
      GameData.players[player].setSequence(sequence);
      GameData.players[player].setFrame(frame);
      g.setClip(x, y, 76, 221);
      g.setColor(15974755);
      g.fillRect(x + 5, y + 35, 66, 17);
      g.setColor(10975288);
      g.drawLine(x + 10, y + 178, x + 10 + 55, y + 178);
      GraphicsUtil.drawImageSliceTop(g, images[12], 6, x + 18, y + 38, 35, 11);
      GraphicsUtil.drawImageSliceRight(g, images[15], 0, 0, x + 10, y + 127, 11, 11);
      GraphicsUtil.drawImageSliceRight(g, images[15], 0, 1, x + 10, y + 142, 11, 11);
      GraphicsUtil.drawImageSliceRight(g, images[15], 0, 2, x + 10, y + 157, 11, 11);
      GraphicsUtil.drawImageSliceRight(g, images[15], 0, 3, x + 10 + 29, y + 127, 11, 11);
      GraphicsUtil.drawImageSliceRight(g, images[15], 0, 4, x + 10 + 29, y + 142, 11, 11);
      GraphicsUtil.drawImageSliceRight(g, images[15], 0, 5, x + 10 + 29, y + 157, 11, 11);
      GraphicsUtil.drawImageSliceTop(g, images[12], 7, x + 7, y + 188, 35, 11);
      GraphicsUtil.drawImageSliceTop(g, images[12], 8, x + 7, y + 202, 35, 11);
      // Only positions 0 to 2 get a name image; others leave the label blank.
      switch(player) {
      case 0:
         GraphicsUtil.drawImageSliceTop(g, images[6], 0, x + 18 + 5, y + 13, 40, 11);
         break;
      case 1:
         GraphicsUtil.drawImageSliceTop(g, images[18], 0, x + 18 + 5, y + 13, 40, 11);
         break;
      case 2:
         GraphicsUtil.drawImageSliceTop(g, images[19], 0, x + 18 + 5, y + 13, 40, 11);
         break;
      default:
         break;
      }

      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].level, x + 12 + 33, y + 4 + 36, 5, 7, 4, true);
      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].strength, x + 10 + 14, y + 125 + 5, 5, 7, 4, true);
      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].defense, x + 10 + 14, y + 125 + 20, 5, 7, 4, true);
      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].getDodgePercent(), x + 10 + 14, y + 125 + 35, 5, 7, 4, true);
      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].wisdom, x + 10 + 43, y + 125 + 5, 5, 7, 4, true);
      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].resistance, x + 10 + 43, y + 125 + 20, 5, 7, 4, true);
      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].getCritPercent(), x + 10 + 43, y + 125 + 35, 5, 7, 4, true);
      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].exp, x + 10 + 60, y + 170 + 20, 5, 7, 4, false);
      GraphicsUtil.drawNumberRight(g, images[3], GameData.players[player].levelExp, x + 10 + 60, y + 170 + 34, 5, 7, 4, false);
   }

   /**
    * Fills with the border colour, then insets a lighter fill by 2 pixels. The corner pixels are
    * painted with cornerColor, usually the colour behind the panel, so the corners look rounded.
    */
   private static void drawPanel(Graphics g, int x, int y, int width, int height, int cornerColor) {
      g.setClip(x, y, width, height);
      g.setColor(10975288);
      g.fillRect(x, y, width, height);
      g.setColor(16767884);
      g.fillRect(x + 2, y + 2, width - 4, height - 4);
      g.setColor(cornerColor);
      g.fillRect(x, y, 2, 1);
      g.fillRect(x, y + height - 1, 2, 1);
      g.fillRect(x, y, 1, 2);
      g.fillRect(x, y + height - 2, 1, 2);
      g.fillRect(x + width - 2, y, 2, 1);
      g.fillRect(x + width - 2, y + height - 1, 2, 1);
      g.fillRect(x + width - 1, y, 1, 2);
      g.fillRect(x + width - 1, y + height - 2, 1, 2);
   }

   /**
    * Outlines the rectangle but skips its four corner pixels.
    */
   private static void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
      g.setClip(x, y, width, height);
      g.setColor(color);
      g.drawLine(x + 1, y, x + width - 2, y);
      g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
      g.drawLine(x, y + 1, x, y + height - 2);
      g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
   }

   /**
    * Filled box with a triple border plus one corner image drawn in four orientations chosen by
    * the last argument. It reads images, so it needs loaded images.
    */
   private static void drawBox(Graphics g, int x, int y, int width, int height, int color) {
      g.setClip(x, y, width, height);
      g.setColor(color);
      g.fillRect(x, y, width, height);
      g.setColor(256);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      g.setColor(16750983);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      GraphicsUtil.drawRegionImage(g, images[9], 0, 0, 11, 14, x, y, 0);
      GraphicsUtil.drawRegionImage(g, images[9], 0, 0, 11, 14, x + width - 11, y, 2);
      GraphicsUtil.drawRegionImage(g, images[9], 0, 0, 11, 14, x, y + height - 14, 1);
      GraphicsUtil.drawRegionImage(g, images[9], 0, 0, 11, 14, x + width - 11, y + height - 14, 3);
   }

   /**
    * Appends id by copying into an array one longer, raises the HUD notice and marks quests
    * unread. Duplicates are not checked, and questCount is a byte.
    */
   public static void addQuest(int id) {
      ++questCount;
      byte[] grown = new byte[questCount];

      for(int index = 0; index < quests.length; ++index) {
         grown[index] = quests[index];
      }

      grown[quests.length] = (byte)id;
      quests = grown;
      GameData.hud.showNotice(0);
      GameData.unreadQuest = true;
   }

   /**
    * The new array is one shorter, so id must occur exactly once. Every copy of id is dropped, and
    * the unread flag is cleared when any other quest remains.
    */
   public static void completeQuest(int id) {
      --questCount;
      byte[] shrunk = new byte[questCount];
      int target = 0;

      for(int index = 0; index < quests.length; ++index) {
         if (quests[index] != id) {
            shrunk[target] = quests[index];
            ++target;
            GameData.unreadQuest = false;
         }
      }

      quests = shrunk;
   }

   /**
    * Rebuilds filtered for slot, growing it by one per match. Slot 0 takes type 3 or the player's
    * own classId, slots 1 to 3 take types 4 to 6, and slots 4 and 5 take types 7 and 8.
    */
   private static void filterItems(int slot) {
      filtered = null;

      for(int index = 0; index < itemCount; ++index) {
         matched = false;
         switch(slot) {
         case 0:
            if ((GameData.itemTable[items[index][0]][0] & 255) == GameData.players[playerIndex].classId || (GameData.itemTable[items[index][0]][0] & 255) == 3) {
               matched = true;
            }
            break;
         case 1:
            if ((GameData.itemTable[items[index][0]][0] & 255) == 4) {
               matched = true;
            }
            break;
         case 2:
            if ((GameData.itemTable[items[index][0]][0] & 255) == 5) {
               matched = true;
            }
            break;
         case 3:
            if ((GameData.itemTable[items[index][0]][0] & 255) == 6) {
               matched = true;
            }
            break;
         case 4:
         case 5:
            if ((GameData.itemTable[items[index][0]][0] & 255) == 7 || (GameData.itemTable[items[index][0]][0] & 255) == 8) {
               matched = true;
            }
            break;
         default:
            break;
         }

         if (matched) {
            if (filtered == null) {
               filtered = new int[1];
               filtered[0] = index;
            } else {
               int[] grown = new int[filtered.length + 1];
               System.arraycopy(filtered, 0, grown, 0, filtered.length);
               grown[grown.length - 1] = index;
               filtered = null;
               filtered = grown;
            }
         }
      }

   }

   /**
    * Removes one unit of the row at index. A last unit deletes the row by shifting the later rows
    * up. With itemCount 0 nothing happens.
    */
   public static void removeItemAt(int index) {
      if (itemCount > 0) {
         if (items[index][1] == 1) {
            for(; index < itemCount - 1; ++index) {
               items[index][0] = items[index + 1][0];
               items[index][1] = items[index + 1][1];
            }

            --itemCount;
            return;
         }

         --items[index][1];
      }

   }

   /**
    * Only the first row with id is considered. It must hold at least count, or nothing is removed.
    * Example: a stack of 3 with count 3 goes 3, 2, 1, then the row is deleted.
    */
   public static void removeItem(int id, int count) {
      for(int index = 0; index < itemCount; ++index) {
         if (items[index][0] == id) {
            if (items[index][1] >= count) {
               for(; count > 0; --count) {
                  removeItemAt(index);
               }
               return;
            }
            break;
         }
      }

   }

   /**
    * Adds count units of id, either merging into a stack or inserting a new row.
    */
   public static void addItem(int id, int count) {
      // Growing by 10 whenever fewer than two spare rows remain keeps room for the shift below,
      // which writes one row past itemCount.
      if (itemCount + 1 >= items.length) {
         byte[][] grown = new byte[itemCount + 10][2];
         System.arraycopy(items, 0, grown, 0, itemCount);
         items = grown;
      }

      for(int index = 0; index < itemCount; ++index) {
         // Merges into the first stack of the same id that would stay below 99. Otherwise a new
         // row is started for the same id.
         if (items[index][0] == id && items[index][1] + count < 99) {
            items[index][1] += count;
            return;
         }
      }

      // consumables are kept sorted by id ahead of all other items
      if ((GameData.itemTable[id][0] & 255) == 100) {
         for(int index = 0; index < itemCount; ++index) {
            // A consumable goes in front of the first non-consumable, so consumables stay ahead of
            // all other items.
            if ((GameData.itemTable[items[index][0]][0] & 255) != 100) {
               // Shifts rows from itemCount down to index one place up, opening the row at index.
               for(int move = itemCount; move >= index; --move) {
                  items[move + 1][0] = items[move][0];
                  items[move + 1][1] = items[move][1];
               }

               items[index][0] = (byte)id;
               items[index][1] = (byte)count;
               ++itemCount;
               return;
            }

            // Among consumables it goes in front of the first larger id (compared as signed
            // bytes). Example: rows {2, 5, sword} plus id 3 becomes {2, 3, 5, sword}.
            if (items[index][0] > id) {
               for(int move = itemCount; move >= index; --move) {
                  items[move + 1][0] = items[move][0];
                  items[move + 1][1] = items[move][1];
               }

               items[index][0] = (byte)id;
               items[index][1] = (byte)count;
               ++itemCount;
               return;
            }
         }
      }

      // Non-consumables, and consumables larger than every consumable already held, are appended.
      items[itemCount][0] = (byte)id;
      items[itemCount][1] = (byte)count;
      ++itemCount;
   }

   /**
    * Loading is left to scene 4: startMode is set to slot + 2 before the switch.
    */
   private static void loadGame(int slot) {
      Screen2.startMode = slot + 2;
      GameMIDlet.instance.switchScene(4);
   }

   /**
    * Stamps the slot's name, date and time, then writes the game state to save record slot and the
    * shop totals to record 3. Any loader must read the fields in exactly this order.
    */
   private static void saveGame(int slot) {
      Screen2.saveRecords[slot][0] = PlayerProfile.name;
      Calendar now = Calendar.getInstance();
      textBuffer.append(now.get(Calendar.YEAR));
      textBuffer.append("/");
      // Calendar months count from 0, so 1 is added. The parts are not zero-padded, so a date
      // reads like 2/7.
      textBuffer.append(now.get(Calendar.MONTH) + 1);
      textBuffer.append("/");
      textBuffer.append(now.get(Calendar.DAY_OF_MONTH));
      Screen2.saveRecords[slot][1] = textBuffer.toString();
      textBuffer.delete(0, textBuffer.length());
      textBuffer.append(now.get(Calendar.HOUR_OF_DAY));
      textBuffer.append(":");
      textBuffer.append(now.get(Calendar.MINUTE));
      textBuffer.append(":");
      textBuffer.append(now.get(Calendar.SECOND));
      Screen2.saveRecords[slot][2] = textBuffer.toString();
      textBuffer.delete(0, textBuffer.length());
      // One buffer serves both records; reset between them keeps record 3 free of the slot data.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(Screen2.stage);
         out.writeInt(PlayerStats.getScrollCol());
         out.writeInt(PlayerStats.getScrollRow());
         out.writeInt(PlayerStats.kills);
         out.writeInt(PlayerStats.deaths);
         // Map, avatar and party size are single bytes, followed by one class id per member and
         // then each member's own saved data.
         out.writeByte(GameData.currentMap);
         out.writeByte(PlayerProfile.avatar);
         out.writeByte(GameData.players.length);

         for(int index = 0; index < GameData.players.length; ++index) {
            out.writeByte(GameData.players[index].classId);
         }

         for(int index = 0; index < GameData.players.length; ++index) {
            GameData.players[index].save(out);
         }

         // Five ints per GameData entry, with no count written, so the loader must already know
         // how many entries there are.
         for(int index = 0; index < GameData.entries.length; ++index) {
            out.writeInt(GameData.entries[index].kind);
            out.writeInt(GameData.entries[index].x);
            out.writeInt(GameData.entries[index].y);
            out.writeInt(GameData.entries[index].depth);
            out.writeInt(GameData.entries[index].sequenceIndex);
         }

         // Only the live rows are written, as id and count byte pairs, after two shorts for
         // itemCount and select.
         out.writeShort(itemCount);
         out.writeShort(select);

         for(int index = 0; index < itemCount; ++index) {
            for(int field = 0; field < 2; ++field) {
               out.writeByte(items[index][field]);
            }
         }

         out.writeInt(gold);
         out.writeShort(GameData.flags.length);

         for(int index = 0; index < GameData.flags.length; ++index) {
            out.writeByte(GameData.flags[index]);
         }

         out.writeByte(questCount);

         for(int index = 0; index < questCount; ++index) {
            out.writeByte(quests[index]);
         }

         // Record numbers 0 to 2 are the save slots, and record 3 holds the shop data.
         SaveStore.write(slot, bytes.toByteArray());
         bytes.reset();

         for(int index = 0; index < ShopScreen.sentTotals.length; ++index) {
            out.writeByte(ShopScreen.sentTotals[index]);
            out.writeByte(ShopScreen.sentCounts[index]);
         }

         SaveStore.write(3, bytes.toByteArray());
         out.close();
      } catch (Exception e) {
         // Any failure is printed and otherwise ignored, so the slot labels set above remain even
         // if the data was not written.
         e.printStackTrace();
      }

   }

   /**
    * Applies the item in inventory row index to player and sets message to the outcome. It returns
    * true when the item was equipped or used; for unhandled types it returns true without doing
    * anything.
    */
   private static boolean useItem(int index, int player) {
      selectKeyTimer = 0;
      byte itemId = items[index][0];
      switch(GameData.itemTable[itemId][0] & 255) {
      case 0:
      case 1:
      case 2:
         // Types 0 to 2 must equal the player parameter. All equipment also needs the player level
         // to reach column 5.
         if ((GameData.itemTable[itemId][0] & 255) == player) {
            if (GameData.itemTable[itemId][5] <= GameData.players[playerIndex].level) {
               equipItem(player, itemId, index);
               message = "装备成功";
               return true;
            }

            message = "等级不够";
            return false;
         }

         message = "专属武器";
         return false;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         if (GameData.itemTable[itemId][5] <= GameData.players[playerIndex].level) {
            equipItem(player, itemId, index);
            message = "装备成功";
            return true;
         }

         message = "等级不够";
         return false;
      case 100:
         // Bits 12 and 13 of the type word must be clear for the item to be usable. Bit 14 applies
         // it to the whole party, and bits 8 and 9 select HP (0), MP (1) or both (2).
         if ((GameData.itemTable[itemId][0] >> 12 & 3) == 0) {
            if ((GameData.itemTable[itemId][0] >> 12 & 4) != 0) {
               switch(GameData.itemTable[itemId][0] >> 8 & 3) {
               case 0:
                  for(int member = 0; member < GameData.players.length; ++member) {
                     // Heals a percentage of the max plus a flat amount in 10-bit fixed point,
                     // then caps at the max. Example: maxHp 500, column 2 = 20 and column 3 = 50
                     // give (5120 * 20 + 51200) >> 10 = 150.
                     GameData.players[member].hp += (GameData.players[member].maxHp << 10) / 100 * GameData.itemTable[itemId][2] + (GameData.itemTable[itemId][3] << 10) >> 10;
                     if (GameData.players[member].hp > GameData.players[member].maxHp) {
                        GameData.players[member].hp = GameData.players[member].maxHp;
                     }
                  }
                  break;
               case 1:
                  for(int member = 0; member < GameData.players.length; ++member) {
                     GameData.players[member].mp += (GameData.players[member].maxMp << 10) / 100 * GameData.itemTable[itemId][2] + (GameData.itemTable[itemId][3] << 10) >> 10;
                     if (GameData.players[member].mp > GameData.players[member].maxMp) {
                        GameData.players[member].mp = GameData.players[member].maxMp;
                     }
                  }
                  break;
               case 2:
                  for(int member = 0; member < GameData.players.length; ++member) {
                     GameData.players[member].hp += (GameData.players[member].maxHp << 10) / 100 * GameData.itemTable[itemId][2] + (GameData.itemTable[itemId][3] << 10) >> 10;
                     if (GameData.players[member].hp > GameData.players[member].maxHp) {
                        GameData.players[member].hp = GameData.players[member].maxHp;
                     }

                     GameData.players[member].mp += (GameData.players[member].maxMp << 10) / 100 * GameData.itemTable[itemId][2] + (GameData.itemTable[itemId][3] << 10) >> 10;
                     if (GameData.players[member].mp > GameData.players[member].maxMp) {
                        GameData.players[member].mp = GameData.players[member].maxMp;
                     }
                  }
                  break;
               default:
                  break;
               }
            } else {
               switch(GameData.itemTable[itemId][0] >> 8 & 3) {
               case 0:
                  GameData.players[player].hp += (GameData.players[player].maxHp << 10) / 100 * GameData.itemTable[itemId][2] + (GameData.itemTable[itemId][3] << 10) >> 10;
                  if (GameData.players[player].hp > GameData.players[player].maxHp) {
                     GameData.players[player].hp = GameData.players[player].maxHp;
                  }
                  break;
               case 1:
                  GameData.players[player].mp += (GameData.players[player].maxMp << 10) / 100 * GameData.itemTable[itemId][2] + (GameData.itemTable[itemId][3] << 10) >> 10;
                  if (GameData.players[player].mp > GameData.players[player].maxMp) {
                     GameData.players[player].mp = GameData.players[player].maxMp;
                  }
                  break;
               case 2:
                  GameData.players[player].hp += (GameData.players[player].maxHp << 10) / 100 * GameData.itemTable[itemId][2] + (GameData.itemTable[itemId][3] << 10) >> 10;
                  if (GameData.players[player].hp > GameData.players[player].maxHp) {
                     GameData.players[player].hp = GameData.players[player].maxHp;
                  }

                  GameData.players[player].mp += (GameData.players[player].maxMp << 10) / 100 * GameData.itemTable[itemId][2] + (GameData.itemTable[itemId][3] << 10) >> 10;
                  if (GameData.players[player].mp > GameData.players[player].maxMp) {
                     GameData.players[player].mp = GameData.players[player].maxMp;
                  }
                  break;
               default:
                  break;
               }
            }

            // Only an applied consumable is used up. A rejected one keeps its unit.
            removeItemAt(index);
            message = "使用成功";
            return true;
         }

         message = "此药品无法使用";
         return false;
      default:
         return true;
      }
   }

   /**
    * Adds the previewed statDelta to player, so previewEquipStats must have been called for this
    * item and slot first. Then it puts the item into the slot and returns the old item to the
    * inventory.
    */
   private static void equipItem(int player, int itemId, int index) {
      GameData.players[player].strength += statDelta[0];
      GameData.players[player].defense += statDelta[1];
      GameData.players[player].dodgeChance += statDelta[2];
      GameData.players[player].wisdom += statDelta[3];
      GameData.players[player].resistance += statDelta[4];
      GameData.players[player].critChance += statDelta[5];
      GameData.players[player].maxHp += statDelta[6];
      GameData.players[player].maxMp += statDelta[7];
      // A lower max drags current HP and MP down to it.
      if (GameData.players[player].maxHp < GameData.players[player].hp) {
         GameData.players[player].hp = GameData.players[player].maxHp;
      }

      if (GameData.players[player].maxMp < GameData.players[player].mp) {
         GameData.players[player].mp = GameData.players[player].maxMp;
      }

      // A slotIndex of -1 is replaced by the slot for the item's type. For any other type the
      // value -1 stays.
      if (slotIndex == -1) {
         switch(GameData.itemTable[itemId][0] & 255) {
         case 0:
         case 1:
         case 2:
         case 3:
            slotIndex = 0;
            break;
         case 4:
            slotIndex = 1;
            break;
         case 5:
            slotIndex = 2;
            break;
         case 6:
            slotIndex = 3;
            break;
         case 7:
         case 8:
            slotIndex = 4;
            break;
         default:
            break;
         }
      }

      // addItem only merges or appends an item whose type is not 100, so index still points at the
      // item being equipped when removeItemAt runs.
      if (GameData.players[playerIndex].itemIds[slotIndex] != -1) {
         addItem(GameData.players[playerIndex].itemIds[slotIndex], 1);
      }

      GameData.players[playerIndex].itemIds[slotIndex] = (short)itemId;
      removeItemAt(index);
   }

   /**
    * Drops every image reference so the menu's images can be reclaimed. resetMenu loads them
    * again.
    */
   public static void releaseImages() {
      if (images != null) {
         for(int index = 0; index < images.length; ++index) {
            images[index] = null;
         }

         images = null;
      }

   }
}
