/*
 * Shows a paid item, chosen by index 0 to 8, and records purchases of it. open fills the static
 * messages vector with the wrapped name and description and builds the message body and address.
 * paint draws either that text or the result state read from the Screen2 flags. handleKey reacts
 * to key codes -6 and -7. sendSms marks the send done and successful, counts it, applies the
 * item's reward once its required count is met, and writes every item's counts to save slot 3.
 * Per-item data sits in parallel arrays indexed by selectedItem, so open must run before a send.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;

/**
 * 短信购买道具界面
 */
public final class ShopScreen {
  /**
   * Static so the static sendSms can reach it; it indexes every per-item array.
   */
  public static int selectedItem = 0;
  public int tick = 0;
  private static Vector messages = new Vector();
  public String shortCodes[];
  public String productCodes[];
  public String serviceIds[];
  /**
   * Sends made toward the current purchase; reset to 0 once it reaches the item's sendLimits
   * entry.
   */
  public static int sentCounts[] = new int[] {
          0, 0, 0, 0, 0, 0, 0, 0,0
  };//发送次数
  /**
   * Item 7 needs two sends, every other item one; only pay mode 0 uses this.
   */
  public static int sendLimits[] = new int[] {
          1, 1, 1, 1, 1, 1, 1, 2,1
  };//需发送次数
  /**
   * A value of 2 or more selects SMS target 2 in open, otherwise target 1.
   */
  public static int sendTiers[] = new int[] {
          1, 1, 2, 1, 1, 2, 2, 4,2
  };//发送档位
  public String productNames[][] ;
  public  String sendParamsA[][];
  public  String sendParamsB[][];

  public String message, address;

  /**
   * Completed purchases per item; item 2 uses the running total to pick its energy cap.
   */
  public static int sentTotals[] = new int[] {
          0, 0, 0, 0, 0, 0, 0, 0,0
  };//发过的次数
  public static int rewardDeltas[] = new int[] {
          -1, 1, 3, 1, -1, 1, -1, 1,-1
  };

  /**
   * Each table has one entry per item index 0 to 8. Short and product codes go into the pay-mode-0
   * message; service ids are parsed to int for the other pay mode.
   */
  public ShopScreen(){
      shortCodes = new String[] {
              "06", "13", "03", "14", "15", "10", "02", "01","16"
      };
      productCodes = new String[] {
              "01", "01", "01", "01", "01", "01", "01", "01","01"
      };
      serviceIds = new String[] {
              "05", "03", "01", "05", "03", "02", "01", "04","01"
      };
      // Each row is {name, description}; every ASCII "a" in a description is a placeholder that
      // open fills in order.
      productNames = new String[][] {
              {
              "20000金钱", "获得20000金钱，用处多多，多多益善，只需信息费1元，需要发送a条短信，a元/条（不含通信费）。"},
              {"双倍经验",
              "获得双倍经验，绝对物超所值，只需信息费1元，需要发送a条短信，a元/条（不含通信费）。"},
              {"霸王酒",
              "获得霸王酒提升怒气上限300，可以使用更多“绝”技能，只需信息费2元，需要发送a条短信，a元/条（不含通信费）。"},
              {"双倍金钱",
              "获得双倍怪物掉落金钱，只需信息费1元，需要发送a条短信，a元/条（不含通信费）。"},
              {"连升5级",
              "全队等级提升5级，轻松战胜对手，只需信息费1元，需要发送a条短信，a元/条（不含通信费）。"},
              {"御剑飞行",
              "获得御剑飞仙技能，可秒杀除boss的小怪并获得金钱和经验，只需信息费2元，需要发送a条短信，a元/条（不含通信费）。"},

              {
              "原地复活", "全队原地复活，同时全队提升5级，只需信息费2元，需要发送a条短信，a元/条（不含通信费）。"},
              {
              "关卡", "开启所有剧情，体验三界纷繁、楚汉争霸，寻找幕后黑手，只需信息费4元，需要发送a条短信，a元/条（不含通信费）。"},
              {
              "千钧破", "使用千钧破秒杀当前屏幕所有怪物，只需信息费2元，需要发送a条短信，a元/条（不含通信费）。"}
      };
      // Pay mode 0 fills placeholders from this table, any other mode from sendParamsB; a row
      // needs at least as many values as its description has "a"s. Example for item 7: this table
      // gives "发送2条短信，2元/条", sendParamsB gives "1条短信，4元/条".
      sendParamsA = new String[][] {
              {"1", "1"}, {"1", "1"}, {"1", "2"}, {"1", "1"},
              {"1", "1"}, {"1", "2"}, {"1", "2"}, {"2", "2"},
              {"1", "2"}
      };
      sendParamsB = new String[][] {
              {"1", "1"}, {"1", "1"}, {"1", "2"}, {"1", "1"},
              {"1", "1"}, {"1", "2"}, {"1", "2"}, {"1", "4"},
              {"1", "2"}
      };
  }

  /**
   * Clears the whole screen to black, then draws white text for one of three states: result, in
   * progress, or item description.
   */
  public final void  paint(Graphics g) {
    g.setFont(GraphicsUtil.font);
    g.setColor(0);
    g.setClip(0, 0, Screen2.width, Screen2.height);
    g.fillRect(0, 0, Screen2.width, Screen2.height);
    g.setColor(0x00FFFFFF);
    if (Screen2.sending) {
      if (Screen2.sendDone) {
        if (Screen2.sendSucceeded) {
          g.drawString("发送成功", Screen2.centerX, Screen2.centerY - 10, 17);
          g.drawString("已自动保存", Screen2.centerX, Screen2.centerY + 10, 17);
          // Anchor 40 is RIGHT|BOTTOM, pinning the label to the bottom-right corner; 36 is
          // LEFT|BOTTOM and 17 is HCENTER|TOP.
          g.drawString("返回",  Screen2.width, Screen2.height, 40);
        }
        else {
          g.drawString("发送失败", Screen2.centerX, Screen2.centerY - 11, 17);
          g.drawString("是否重新发送", Screen2.centerX, Screen2.centerY + 10, 17);
          g.drawString("确定",  0, Screen2.height, 36);
          g.drawString("取消",  Screen2.width, Screen2.height, 40);
        }
      }
      else {
        String text = "发送中";
        // Appends tick % 5 dots, so the label cycles from zero to four dots.
        for (int i = 0; i < tick % 5; i++) {
          text += ".";
        }
        g.drawString(text, Screen2.centerX - 30, Screen2.centerY, 0);
      }
    }
    else {
      for (int i = 0; i < messages.size(); i++) {
        if (i == 0) {
          g.setColor(128, 255, 255);
        }
        else {
          g.setColor(0xffffff);
        }
        g.drawString( (String) messages.elementAt(i), Screen2.centerX, 10 + i * 21, 17);
      }
      // Only when selectedItem is 12 does the left label read 确定 instead of 发送.
      if (selectedItem == 12) {
        g.drawString("确定",  0, Screen2.height, 36);
      }
      else {
        g.drawString("发送",  0, Screen2.height, 36);
      }
      g.drawString("取消",  Screen2.width, Screen2.height, 40);
    }
  }

  /**
   * Converts the raw key first. While a send is in progress every key is ignored; after success
   * only -7 closes and clears all four flags; after a failure -7 closes with the item's cancel
   * action and -6 calls sendSms again with the stored address and message.
   */
  public final void  handleKey(int i) {
    int j = KeyInput.toGameKey(i);
    if (Screen2.sending) {
      if (Screen2.sendDone) {

        if (Screen2.sendSucceeded) {
          switch (j) {
            case -7:
              Screen2.shopOpen = Screen2.sending = Screen2.sendDone = Screen2.sendSucceeded = false;
              break;

          }

          return;
        }

        switch (j) {
          case -7:
            Screen2.shopOpen = false;
          // Closing item 6 calls declineRevive; closing item 7 runs a one-command script and sets
          // messageMode 1, then either clears a waiting event and returns or stops the running
          // event.
          switch (selectedItem) {
            case 6:
            BattleScene.declineRevive();
              break;
            case 7:
              byte temp[][] = new byte[1][3];

              temp[0][0] = -42;
              temp[0][1] = 15;
              temp[0][2] = 0;
              PlayerProfile.runCommands(temp);
              GameData.messageMode = 1;
              if (GameData.eventRunning) {
                if (GameData.eventWaiting) {
                  GameData.eventWaiting = false;
                  return;
                }
                GameData.eventRunning = false;
              }
              break;

          }

          return;

          case -6:

            sendSms(address, message);

            return;


        }

        return;

      }
      else {
        return;
      }
    }
    // Before any send the same two keys apply: -7 closes with the cancel action, -6 calls sendSms.
    switch (j) {
      case -7:
        Screen2.shopOpen = false;
        switch (selectedItem) {
          case 6:
            BattleScene.declineRevive();
            break;
          case 7:
            byte temp[][] = new byte[1][3];
            temp[0][0] = -42;
            temp[0][1] = 15;
            temp[0][2] = 0;
            PlayerProfile.runCommands(temp);
            GameData.messageMode = 1;
            if (GameData.eventRunning) {
              if (GameData.eventWaiting) {
                GameData.eventWaiting = false;
                return;
              }
              GameData.eventRunning = false;
            }
            break;
        }
        return;

      case -6:

        sendSms(address, message);

        return;

    }
  }

  private String getShortCode(int i) {
    return shortCodes[i];
  }

  private String getProductCode(int i) {
    return productCodes[i];
  }

  private String getServiceId(int i) {
    return serviceIds[i];
  }

  /**
   * Resets all sending flags, so it also returns an in-progress screen to the description. Text
   * order is name, a blank line, then the description with placeholders filled.
   */
  public final void  open(int i) {
    selectedItem = i;
    Screen2.shopOpen = true;
    Screen2.sending = false;
    Screen2.sendDone = false;
    Screen2.sendSucceeded = false;
    messages.removeAllElements();
    GraphicsUtil.wrapText(messages, productNames[selectedItem][0], Screen2.width - 10, 0);
    GraphicsUtil.wrapText(messages, " ", Screen2.width - 10, 0);
    String s = productNames[selectedItem][1];
    int j = 0;
    String _type;
    String[] ac;
    if (DeviceInfo.getPayMode() == 0) {

      // 依次用参数替换描述中的占位符 a
      for (; s.indexOf("a") != -1; j++) {
        s = s.substring(0, s.indexOf("a")) + sendParamsA[selectedItem][j] +
            s.substring(s.indexOf("a") + 1, s.length());
      }
      // Adds the remaining count, limit minus sent; for item 7 after one send it reads
      // "您还需发送1次，已发送1次".
      GraphicsUtil.wrapText(messages,
                        s + "您还需发送" +
                        (sendLimits[selectedItem] - sentCounts[selectedItem]) +
                        "次，已发送" + sentCounts[selectedItem] + "次", Screen2.width -
                        10, 0);
      _type = null;
      // i equals selectedItem here, since it was just assigned.
      if (sendTiers[i] >= 2) {
        ac = DeviceInfo.getSmsTarget(2);
      }
      else {
        ac = DeviceInfo.getSmsTarget(1);
      }

      // Joins with single spaces ac[0], fixed tokens, the device fields, and this item's short and
      // product codes.
      message = ac[0] + " " + "APP_ID" + " " + "CP_ID" + " " +
                "CHANNEL_ID" + " " + DeviceInfo.getDeviceId() + " " + DeviceInfo.getModel() +
                " " + DeviceInfo.getCarrier() + " " + DeviceInfo.getSimId() +
                " " + DeviceInfo.getVersion() + " " + getShortCode(i) +
                " " + getProductCode(i) + " " + "CHANNEL_ID";

    }
    else {
      for (; s.indexOf("a") != -1; j++) {
        s = s.substring(0, s.indexOf("a")) + sendParamsB[selectedItem][j] +
            s.substring(s.indexOf("a") + 1, s.length());
      }
      // This path shows the description without the remaining count; createSms takes the parsed
      // service id and 157 and returns the body at index 0.
      GraphicsUtil.wrapText(messages, s, Screen2.width - 10, 0);
      ac = GameMIDlet.payment.createSms(Integer.parseInt(getServiceId(i)), 157);
      message = ac[0];
    }
    // Both paths take the address from index 1 of the returned array.
    address = ac[1];
  }

  /**
   * Sets the result flags before counting, so paint shows 发送成功 unless an exception later sets
   * failure.
   */
  private static void  sendSms(String address, String message) {
    Screen2.sending = true;
    Screen2.sendDone = false;
    MessageConnection con = null;
    String url = "sms://" + address;
    try {

      Screen2.sendDone = true;
      Screen2.sendSucceeded = true;
      int sentCountBak = 0;

      // Example for item 7 in pay mode 0: the first call counts 1 and reopens the item showing one
      // more send needed; the second reaches 2, resets to 0 and grants the reward. In other pay
      // modes every call grants it.
      if (DeviceInfo.getPayMode() == 0) {
        sentCounts[selectedItem]++;
        if (sentCounts[selectedItem] == sendLimits[selectedItem]) {
          sentCounts[selectedItem] = 0;
          sentCountBak = 1;
        }
        else {
          Screen2.shopOpen = Screen2.sending = Screen2.sendDone = Screen2.sendSucceeded = false;
          GameView.shopScreen.open(selectedItem);
        }
      }
      else {
        sentCountBak = 1;
      }

      if (sentCountBak == 1) {
        // Incremented before the switch so item 2 sees totals 1, 2 and 3 on its first three
        // purchases.
        sentTotals[selectedItem]++;

        switch (selectedItem) {

          case 0:
            GameMenu.gold += 20000;
            break;

          case 2:
            // Sets every player's energy cap to 400, 700 and then 1000; a fourth or later purchase
            // leaves it unchanged.
            switch (sentTotals[selectedItem]) {
              case 1:
                for (int k = 0; k < GameData.players.length; k++) {
                  GameData.players[k].maxEnergy = 400;
                }
                break;

              case 2:
                for (int k = 0; k < GameData.players.length; k++) {
                  GameData.players[k].maxEnergy = 700;
                }
                break;

              case 3:
                for (int k = 0; k < GameData.players.length; k++) {
                  GameData.players[k].maxEnergy = 1000;
                }
                break;

            }
            break;

          case 4:
            // Five rounds per player of adding one level's experience and calling levelUp, with no
            // level check, unlike item 6.
            for (int i2 = 0; i2 < GameData.players.length; i2++) {
              for (int j2 = 0; j2 < 5; j2++) {
                GameData.players[i2].exp += GameData.players[i2].levelExp;
                GameData.players[i2].levelUp();
              }
            }
            break;

          case 5:
            String s2[] = null;
            byte abyte0[][] = GraphicsUtil.encodeUtf16(new String[] {
                "按1号键开启"});
            // The command is two header bytes, -7 and 0, followed by the UTF-16 bytes of the
            // prompt text.
            byte abyte1[][] = (byte[][]) new byte[1][abyte0[0].length + 2];

            for (int i4 = 0; i4 < abyte0[0].length; i4++) {
              abyte1[0][i4 + 2] = abyte0[0][i4];
            }
            abyte1[0][0] = -7;
            abyte1[0][1] = 0;
            PlayerProfile.runCommands(abyte1);
            GameData.messageMode = 1;
            break;

          case 6:
            // Refills hp, mp and energy to their maximums, then grants up to five levels, stopping
            // at level 99.
            for (int i2 = 0; i2 < GameData.players.length; i2++) {
              GameData.players[i2].hp = GameData.players[i2].maxHp;
              GameData.players[i2].mp = GameData.players[i2].maxMp;
              GameData.players[i2].energy = GameData.players[i2].maxEnergy;
            }
            for (int i2 = 0; i2 < GameData.players.length; i2++) {
              for (int j2 = 0; j2 < 5; j2++) {
                if (GameData.players[i2].level == 99) {
                  break;
                }
                GameData.players[i2].exp += GameData.players[i2].levelExp;
                GameData.players[i2].levelUp();
              }
            }
            for (int i2 = 0; i2 < BattleScene.heroes.length; i2++) {
              BattleScene.heroes[i2].collidable = true;
              for (int j2 = 0; BattleScene.heroes[i2].effects != null &&
                   j2 < BattleScene.heroes[i2].effects.length; j2++) {
                if (BattleScene.heroes[i2].effects[j2].type == 0 ||
                    BattleScene.heroes[i2].effects[j2].type == 1 ||
                    BattleScene.heroes[i2].effects[j2].type == 4) {
                  // j2 is stepped back so the same index is checked again after a removal.
                  BattleScene.skillEffects.removePlayerEffect(BattleScene.heroes[i2], j2);
                  j2--;
                }
              }
              // Each hero is also made collidable again and reset to state 0 and phase 0.
              BattleScene.heroes[i2].state = 0;
              BattleScene.heroes[i2].setPhase(0);
            }
            break;

          case 8:
            BattleScene.prependAction(43, BattleScene.actionQueue);
            BattleScene.finishAction(0);
            BattleScene.tick = 0;
            for (int i2 = 0; i2 < BattleScene.heroes.length; i2++) {
              // Hero 1 gets phase 0 and every other hero phase 6.
              BattleScene.heroes[i2].setPhase(i2 != 1 ? 6 : 0);
            }

            // Closes the shop at once, so item 8 shows no result screen.
            Screen2.shopOpen = Screen2.sending = Screen2.sendDone = Screen2.sendSucceeded = false;
            break;
        }
      }

      // Writes two bytes per item, total then pending count, so 18 bytes for 9 items; writeByte
      // keeps only the low 8 bits, so totals above 255 wrap.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i2 = 0; i2 < sentTotals.length; i2++) {
        try {
          dos.writeByte(sentTotals[i2]);
          dos.writeByte(sentCounts[i2]);
        }
        catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      SaveStore.write(3, baos.toByteArray());
      try {
        dos.close();
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }

    }
    catch (Exception ex) {
      // Any exception leaves the failure screen, from which -6 retries with the same address and
      // message.
      Screen2.sendDone = true;
      Screen2.sendSucceeded = false;
    }
    finally {
      if (con != null) {
        try {
          con.close();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

  }

}
