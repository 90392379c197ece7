/*
 * Encodes gesture-to-mode choices as concatenated StatusRecord text turned into bytes, and parses
 * such text back into GestureInfo entries. All state is static. entries holds the last parsed
 * records and codeMap the mode chosen for each record code. inverted and swapped decide both which
 * gesture-id parity encodeList keeps and which channel toIndex reports, so setFlags must come
 * before encoding or decoding. The mode-to-action table appears in both encodeEntry and
 * fillCodeMap and has to stay the same in both.
 */
package app.status;

import gesture.GestureInfo;
import app.registry.StatusRecord;
import util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Converts per-channel gesture modes to status records and back. */
public class ModeTable {

  /**
   * Records from the latest loadFromString call; hasEntry and hasEntryWithValue search this list.
   */
  public static List<StatusRecord> entries = new ArrayList<StatusRecord>();
  /**
   * Maps each of the four record codes to a mode number; fillCodeMap gives 209 to any code with no
   * matching record.
   */
  public static HashMap<Byte, Integer> codeMap =
      new HashMap<Byte, Integer>();
  /**
   * Together with swapped, this decides which parity encodeList keeps and which channel toIndex
   * returns; setFlags sets both.
   */
  public static boolean inverted = false;
  public static boolean swapped = false;

  /**
   * Concatenates the encoded records of the kept gestures. With both flags false only odd ids
   * pass, so [(1, mode 1), (2, mode 3)] yields only encodeEntry(1, 1), a TYPE_0_BIS record with
   * action 0x0a.
   */
  public static byte[] encodeList(List<GestureInfo> cmdList) {
    String ruleText = "";

    GestureInfo mapping = null;
    // only channels whose parity matches the current flags are encoded
    for (int i = 0; i < cmdList.size(); i++) {
      mapping = cmdList.get(i);
      // inverted flips the kept parity and swapped flips it again, so inverted=true with
      // swapped=true keeps odd ids, just as both false does.
      if (inverted) {
        if (!swapped && mapping.getGestureId() % 2 == 0) {
          ruleText += encodeEntry(mapping.getGestureId(), mapping.getActionId());
        } else if (swapped && mapping.getGestureId() % 2 == 1) {
          ruleText += encodeEntry(mapping.getGestureId(), mapping.getActionId());
        }
      } else {
        if (!swapped && mapping.getGestureId() % 2 == 1) {
          ruleText += encodeEntry(mapping.getGestureId(), mapping.getActionId());
        } else if (swapped && mapping.getGestureId() % 2 == 0) {
          ruleText += encodeEntry(mapping.getGestureId(), mapping.getActionId());
        }
      }
    }

    // When nothing was encoded, because no gesture was kept or all had unlisted modes, a single
    // TYPE_0_ALT record built from zeros is sent instead.
    if (ruleText.isEmpty()) {
      ruleText +=
          new StatusRecord(StatusRecord.TYPE_0_ALT, (short) 0, 0)
              .encode();
    }

    return ByteUtils.stringToBytes(ruleText);
  }

  /**
   * The channel becomes a code through toCode and the mode becomes an action value. A mode outside
   * the listed cases, such as 4 or 9, returns an empty string, so that channel is dropped from the
   * payload.
   */
  public static String encodeEntry(int channel, int mode) {
    byte code = toCode(channel);
    String text = "";
    switch (mode) {
      case 0:
        text += new StatusRecord(code, (short) 0).encode();
        break;
      case 1:
        text += new StatusRecord(code, (short) 0xa).encode();
        break;
      case 2:
        text += new StatusRecord(code, (short) 0xb).encode();
        break;
      case 3:
        text += new StatusRecord(code, (short) 0x94).encode();
        break;
      case 5:
        text += new StatusRecord(code, (short) 0x8b).encode();
        break;
      case 6:
        text += new StatusRecord(code, (short) 0x5a).encode();
        break;
      case 7:
        text += new StatusRecord(code, (short) 0x5b).encode();
        break;
      case 10:
        text += new StatusRecord(code, (short) 0xbd).encode();
        break;
      case 8:
        text += new StatusRecord(code, (short) 0x53).encode();
        break;
      case 160:
        text += new StatusRecord(code, (short) 0x33).encode();
        break;
      case 208:
        text += new StatusRecord(code, (short) 0x61).encode();
        break;
      default:
        break;
    }
    return text;
  }

  /**
   * finalSwap is inverted XOR swapped, the same parity rule that encodeList applies. For example,
   * inverted=true with swapped=false gives true, so TYPE_0_BIS yields channel 2. Any other code
   * yields -1.
   */
  public static int toIndex(byte status) {
    boolean finalSwap = inverted ? !swapped : swapped;
    if (status == StatusRecord.TYPE_0_BIS) return finalSwap ? 2 : 1;
    if (status == StatusRecord.TYPE_5) return finalSwap ? 4 : 3;
    if (status == StatusRecord.TYPE_3) return finalSwap ? 6 : 5;
    if (status == StatusRecord.TYPE_6) return finalSwap ? 8 : 7;
    return -1;
  }

  /**
   * Channels come in pairs that share a code: 1 and 2, 3 and 4, 5 and 6, 7 and 8. Any other number
   * gives -1.
   */
  public static byte toCode(int chan) {
    switch (chan) {
      case 1:
      case 2:
        return StatusRecord.TYPE_0_BIS;
      case 3:
      case 4:
        return StatusRecord.TYPE_5;
      case 5:
      case 6:
        return StatusRecord.TYPE_3;
      case 7:
      case 8:
        return StatusRecord.TYPE_6;
      default:
        return -1;
    }
  }

  /**
   * Replaces entries and codeMap with the result of parsing the upper-cased text, so payload must
   * not be null. Each codeMap entry becomes one GestureInfo, and toIndex picks its channel from
   * the current flags.
   */
  public static List<GestureInfo> loadFromString(String payload) {
    entries = new ArrayList<StatusRecord>();
    codeMap = new HashMap<Byte, Integer>();
    List<GestureInfo> table = new ArrayList<GestureInfo>();
    entries = StatusRecord.parseAll(payload.toUpperCase());

    fillCodeMap();

    if (codeMap == null || codeMap.size() == 0) {
      return table; // empty
    }

    // HashMap iteration order is unspecified, so the order of the returned list is not fixed.
    Map<Byte, Integer> selected = codeMap;
    for (Map.Entry<Byte, Integer> ent : selected.entrySet()) {
      table.add(new GestureInfo(toIndex(ent.getKey()), ent.getValue()));
    }
    return table;
  }

  /**
   * Matches the record code and action value only; extra is not compared.
   */
  public static boolean hasEntry(byte status, short actionCode) {
    if (entries == null || entries.size() == 0) {
      return false;
    }

    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).code == status && entries.get(i).value == actionCode) {
        return true;
      }
    }

    return false;
  }

  /**
   * Like hasEntry, but extra must also equal value.
   */
  public static boolean hasEntryWithValue(byte status, short actionCode, int value) {
    if (entries == null || entries.size() == 0) {
      return false;
    }

    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).code == status
          && entries.get(i).value == actionCode
          && entries.get(i).extra == value) {
        return true;
      }
    }

    return false;
  }

  /**
   * For each of the four codes, the action values are tested in a fixed order and every hit
   * overwrites codeMap, so the last match wins. For example, a code with records for both 0x0a and
   * 0x53 ends as mode 8. Mode 0 also needs extra to equal StatusRecord.computeMask(0).
   */
  public static void fillCodeMap() {

    if (null == codeMap) {
      codeMap = new HashMap<Byte, Integer>();
    }
    codeMap.clear();

    byte[] codeList =
        new byte[] {
          StatusRecord.TYPE_0_BIS,
          StatusRecord.TYPE_5,
          StatusRecord.TYPE_3,
          StatusRecord.TYPE_6
        };

    for (int index = 0; index < codeList.length; index++) {
      if (hasEntryWithValue(
          codeList[index], (short) 0, StatusRecord.computeMask((short) 0))) {
        codeMap.put(
            codeList[index], 0);
      }
      if (hasEntry(codeList[index], (short) 0x0a)) {
        codeMap.put(
            codeList[index], 1);
      }
      if (hasEntry(codeList[index], (short) 0x0b)) {
        codeMap.put(
            codeList[index], 2);
      }
      if (hasEntry(codeList[index], (short) 0x94)) {
        codeMap.put(
            codeList[index], 3);
      }
      if (hasEntry(codeList[index], (short) 0x8b)) {
        codeMap.put(
            codeList[index], 5);
      }
      if (hasEntry(codeList[index], (short) 0x5a)) {
        codeMap.put(
            codeList[index], 6);
      }
      if (hasEntry(codeList[index], (short) 0x5b)) {
        codeMap.put(
            codeList[index], 7);
      }
      if (hasEntry(codeList[index], (short) 0xbd)) {
        codeMap.put(
            codeList[index], 10);
      }
      if (hasEntry(codeList[index], (short) 0x53)) {
        codeMap.put(
            codeList[index], 8);
      }
      if (hasEntry(codeList[index], (short) 0x33)) {
        codeMap.put(
            codeList[index], 160);
      }
      if (hasEntry(codeList[index], (short) 0x61)) {
        codeMap.put(
            codeList[index], 208);
      }
    }

    // codes without any matching record are mapped to 209
    List<Byte> nullList = new ArrayList<Byte>();
    // A code counts as matched if it is already a key of codeMap.
    for (int index = 0; index < codeList.length; index++) {
      boolean hasValue = false;
      Map<Byte, Integer> selected = codeMap;

      for (Map.Entry<Byte, Integer> ent : selected.entrySet()) {
        if (ent.getKey().byteValue() == codeList[index]) {
          hasValue = true;
          break;
        }
      }
      if (!hasValue) {
        nullList.add(Byte.valueOf(codeList[index]));
      }
    }

    for (int index = 0; index < nullList.size(); index++) {
      codeMap.put(
          nullList.get(index),
          209);
    }
  }

  /**
   * Sets inverted and swapped; encodeList, loadFromString, toIndex and buildDefaultList all read
   * these values.
   */
  public static void setFlags(boolean case1, boolean case2) {
    inverted = case1;
    swapped = case2;
  }

  /**
   * Creates one entry per code, each with mode 209. With both flags false the channels are 1, 3, 5
   * and 7.
   */
  public static List<GestureInfo> buildDefaultList() {
    List<GestureInfo> defaults = new ArrayList<GestureInfo>();
    byte[] statusList =
        new byte[] {
          StatusRecord.TYPE_0_BIS,
          StatusRecord.TYPE_5,
          StatusRecord.TYPE_3,
          StatusRecord.TYPE_6
        };
    for (int index = 0; index < statusList.length; index++) {
      defaults.add(new GestureInfo(toIndex(statusList[index]), 209));
    }
    return defaults;
  }
}
