/*
 * Converts between lists of GestureInfo (an id plus an action value) and an encoding built from
 * StatusRecord entries, in both directions. Encoding keeps ids of one parity, maps each id to one
 * of five keys with keyOf and each action value to one or more records with encodeSymbol, then
 * converts the joined string with ByteUtils.toBytes. Decoding parses a string into the shared
 * entries list, rebuildCodeMap turns those records back into one action value per key, and
 * weightOf turns each key back into an id. All state is static and shared: the flags set by
 * setFlags decide the parity in both directions, and needsTail passes a request from encodeSymbol
 * to encodeBytes.
 */
package app.codec;

import util.ByteUtils;
import gesture.GestureInfo;
import app.registry.StatusRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCodec {

    /**
     * Records from the last parseSymbols call; containsEntry searches it, and rebuildCodeMap reads
     * it only through containsEntry.
     */
    public static List<StatusRecord> entries = new ArrayList<>();
    /**
     * After rebuildCodeMap this holds an action value for every key in its five-key array, with
     * 209 where nothing matched; parseSymbols turns each pair into a GestureInfo.
     */
    public static HashMap<Byte, Integer> codeMap = new HashMap<>(); // entry key -> symbol value
    /**
     * flipped and oddFirst act together as an exclusive or: weightOf and both encoders only depend
     * on whether exactly one of them is true.
     */
    public static boolean flipped = false;
    public static boolean oddFirst = false;
    /**
     * Cleared by encodeBytes, set by encodeSymbol for values 162, 163 and 164, then read by
     * encodeBytes to append the two tail records.
     */
    public static boolean needsTail = false;

    /**
     * Linear scan matching both code and value; a null or empty list yields false, so before any
     * parse every check in rebuildCodeMap fails.
     */
    public static boolean containsEntry(byte key, short value)
    {
        if (entries == null || entries.size() == 0)
            return false;

        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).code == key && entries.get(i).value == value)
                return true;
        }

        return false;
    }

    /**
     * Builds five symbols, one per key in the same order as rebuildCodeMap's key array, each with
     * action 209, the value rebuildCodeMap gives keys with no recognised record. Ids come from
     * weightOf, so the current flags decide them: with both flags false TYPE_0_BIS gives 1, TYPE_5
     * gives 3, and so on up to 9.
     */
    public static List<GestureInfo> defaultSymbols() {
       List<GestureInfo> symbols = new ArrayList<>();
       byte[] parts = {StatusRecord.TYPE_0_BIS,StatusRecord.TYPE_5,StatusRecord.TYPE_3,StatusRecord.TYPE_6,StatusRecord.TYPE_7};

        for(int i = 0; i<5; i++) {
            symbols.add(new GestureInfo(weightOf(parts[i]), 209));
        }

        return symbols;
    }

    /**
     * Encodes only symbols whose id parity matches the ids weightOf produces (even when exactly
     * one flag is true, odd otherwise), so symbols from defaultSymbols or parseSymbols under the
     * same flags pass the filter. The local String shadows the static entries list, which is left
     * untouched.
     */
    public static byte[] encodeBytes(List<GestureInfo> symbols)
    {
        // Cleared before the loop because encodeSymbol only ever sets it to true, so a request
        // from an earlier call would otherwise carry over.
        needsTail = false;
        String entries = "";
        int i;

        for(i = 0; i<symbols.size();i++)
        {
            GestureInfo symbol = symbols.get(i);

            // Example: flipped false and oddFirst true keeps even ids, so a symbol with id 4 is
            // encoded under TYPE_5 and one with id 3 is skipped.
            if(   (!flipped && ((oddFirst && symbol.getGestureId()%2 == 0) || (!oddFirst && symbol.getGestureId()%2 == 1)) )
               || (flipped && ((!oddFirst && symbol.getGestureId() % 2 == 0) || (oddFirst && symbol.getGestureId() % 2 == 1)) ))
            {
                entries += encodeSymbol(symbol.getGestureId(), symbol.getActionId());
            }
        }

        // Appended once after all symbols, however many of them requested it.
        if(needsTail)
        {
            entries += new StatusRecord(StatusRecord.TYPE_8, (short) 256).encode();
            entries += new StatusRecord(StatusRecord.TYPE_9, (short) 257).encode();
        }

        // Reached when no symbol passed the filter or every kept symbol mapped to nothing, for
        // instance the defaultSymbols list with action 209, which encodeSymbol drops.
        if(entries.isEmpty())
        {
            entries += new StatusRecord(StatusRecord.TYPE_0_ALT, (short) 0, 0).encode();// Put the default entry if it's empty
        }

        return ByteUtils.toBytes(entries);
    }

    /**
     * Same loop as encodeBytes but with the opposite parity test, so it keeps the ids encodeBytes
     * skips; with both flags false it keeps even ids. It neither clears nor reads needsTail and
     * appends no tail records, though encodeSymbol may still set the flag.
     */
    public static byte[] encodeBytesPlain(List<GestureInfo> symbols)
    {
        String entries = "";
        int i;

        for(i = 0; i<symbols.size();i++)
        {
            GestureInfo symbol = symbols.get(i);

            if(   (!flipped && ((!oddFirst && symbol.getGestureId()%2 == 0) || (oddFirst && symbol.getGestureId()%2 == 1)) )
                    || (flipped && ((oddFirst && symbol.getGestureId() % 2 == 0) || (!oddFirst && symbol.getGestureId() % 2 == 1)) ))
            {
                entries += encodeSymbol(symbol.getGestureId(), symbol.getActionId());
            }
        }

        if(entries.isEmpty())
        {
            entries += new StatusRecord(StatusRecord.TYPE_0_ALT, (short) 0).encode();// Put the default entry if it's empty
        }

        return ByteUtils.toBytes(entries);
    }

    /**
     * Maps an id to a key with keyOf and an action value to the records for that key; most values
     * give one record, 8 gives two, and the compound values also write records under other keys.
     * Values not listed, such as 4, 9 and 209, return an empty string. The value numbers here pair
     * with the checks in rebuildCodeMap, so a change on one side needs the same change on the
     * other for a round trip.
     */
    public static String encodeSymbol(int type, int value)
    {
        // keyOf returns -1 for ids outside 1 to 10, and that value is passed on unchanged as the
        // record key.
        byte k = keyOf(type);
        String s = "";

        switch(value)
        {
            case 0:
                s += new StatusRecord(k, (short) 0).encode();
                break;
            case 1:
                s += new StatusRecord(k, (short) 10).encode();
                break;
            case 2:
                s += new StatusRecord(k, (short) 11).encode();
                break;
            case 3:
                s += new StatusRecord(k, (short) 145).encode();
                break;
            case 5:
                s += new StatusRecord(k, (short) 144).encode();
                break;
            case 6:
                s += new StatusRecord(k, (short) 90).encode();
                break;
            case 7:
                s += new StatusRecord(k, (short) 91).encode();
                break;
            // Written as two records on the same key; rebuildCodeMap only reports 8 when both 83
            // and 85 are present.
            case 8:
                s += new StatusRecord(k, (short) 83).encode();
                s += new StatusRecord(k, (short) 85).encode();
                break;
            case 10:
                s += new StatusRecord(k, (short) 146).encode();
                break;
            case 160:
                s += new StatusRecord(k, (short) 32).encode();
                break;
            // Compound values below are only encoded for KEY_3 and KEY_5
            case 161:
                // For any key other than TYPE_3 or TYPE_7 this case writes nothing, so the symbol
                // vanishes from the output.
                if (k == StatusRecord.TYPE_3) {
                    s += new StatusRecord(StatusRecord.TYPE_10, (short) 33).encode();
                    s += new StatusRecord(StatusRecord.TYPE_3, (short) 34).encode();
                    s += new StatusRecord(StatusRecord.TYPE_11, (short) 24).encode();
                }
                else if(k == StatusRecord.TYPE_7)
                {
                    s += new StatusRecord(StatusRecord.TYPE_12, (short) 33).encode();
                    s += new StatusRecord(StatusRecord.TYPE_7, (short) 34).encode();
                }
                break;
            // A single record on the symbol's own key, which also requests the tail records from
            // encodeBytes.
            case 162:
                s += new StatusRecord(k, (short) 260).encode();
                needsTail = true;
                break;
            case 163:
                s += new StatusRecord(k, (short) 258).encode();
                needsTail = true;
                break;
            case 164:
                // For TYPE_3 the value is carried by TYPE_13 plus a TYPE_11 record of 0, while
                // other keys carry 259 directly, matching the two separate checks in
                // rebuildCodeMap.
                if (k == StatusRecord.TYPE_3) {
                    s += new StatusRecord(StatusRecord.TYPE_13, (short) 259).encode();
                    s += new StatusRecord(StatusRecord.TYPE_11, (short) 0).encode();
                }
                else
                {
                    s += new StatusRecord(k, (short) 259).encode();
                }

                // Set for every key, including when the TYPE_3 branch ran.
                needsTail = true;
                break;
            case 165:
                if (k == StatusRecord.TYPE_3) {
                    s += new StatusRecord(StatusRecord.TYPE_10, (short) 261).encode();
                    s += new StatusRecord(StatusRecord.TYPE_3, (short) 262).encode();
                    s += new StatusRecord(StatusRecord.TYPE_11, (short) 24).encode();
                }
                else if(k == StatusRecord.TYPE_7)
                {
                    s += new StatusRecord(StatusRecord.TYPE_12, (short) 261).encode();
                    s += new StatusRecord(StatusRecord.TYPE_7, (short) 262).encode();
                }
                break;
            case 166:
                if (k == StatusRecord.TYPE_3) {
                    s += new StatusRecord(StatusRecord.TYPE_13, (short) 282).encode();
                    s += new StatusRecord(StatusRecord.TYPE_9, (short) 283).encode();
                    s += new StatusRecord(StatusRecord.TYPE_11, (short) 0).encode();
                }
                else if(k == StatusRecord.TYPE_7)
                {
                    s += new StatusRecord(StatusRecord.TYPE_7, (short) 282).encode();
                    s += new StatusRecord(StatusRecord.TYPE_12, (short) 283).encode();
                }
                break;
            case 167:
                if (k == StatusRecord.TYPE_3) {
                    s += new StatusRecord(StatusRecord.TYPE_10, (short) 288).encode();
                    s += new StatusRecord(StatusRecord.TYPE_3, (short) 289).encode();
                    s += new StatusRecord(StatusRecord.TYPE_11, (short) 24).encode();
                } else if (k == StatusRecord.TYPE_7) {
                    s += new StatusRecord(StatusRecord.TYPE_12, (short) 288).encode();
                    s += new StatusRecord(StatusRecord.TYPE_7, (short) 289).encode();
                }
                break;
            case 168:
                if (k == StatusRecord.TYPE_3) {
                    s += new StatusRecord(StatusRecord.TYPE_13, (short) 291).encode();
                    s += new StatusRecord(StatusRecord.TYPE_9, (short) 292).encode();
                    s += new StatusRecord(StatusRecord.TYPE_11, (short) 0).encode();
                } else if (k == StatusRecord.TYPE_7) {
                    s += new StatusRecord(StatusRecord.TYPE_7, (short) 291).encode();
                    s += new StatusRecord(StatusRecord.TYPE_12, (short) 292).encode();
                }
                break;
            case 169:
                if (k == StatusRecord.TYPE_3) {
                    s += new StatusRecord(StatusRecord.TYPE_10, (short) 271).encode();
                    s += new StatusRecord(StatusRecord.TYPE_3, (short) 272).encode();
                    s += new StatusRecord(StatusRecord.TYPE_11, (short) 24).encode();
                } else if (k == StatusRecord.TYPE_7) {
                    s += new StatusRecord(StatusRecord.TYPE_12, (short) 271).encode();
                    s += new StatusRecord(StatusRecord.TYPE_7, (short) 272).encode();
                }
                break;
            case 170:
                // Unlike 166 and 168, the TYPE_3 form adds no TYPE_11 record, and rebuildCodeMap
                // checks only the TYPE_13 and TYPE_9 pair for it.
                if (k == StatusRecord.TYPE_3) {
                    s += new StatusRecord(StatusRecord.TYPE_13, (short) 277).encode();
                    s += new StatusRecord(StatusRecord.TYPE_9, (short) 278).encode();
                } else if (k == StatusRecord.TYPE_7) {
                    s += new StatusRecord(StatusRecord.TYPE_7, (short) 277).encode();
                    s += new StatusRecord(StatusRecord.TYPE_12, (short) 278).encode();
                }
                break;
            case 208:
                s += new StatusRecord(k, (short) 275).encode();
                break;
            case 210:
                s += new StatusRecord(k, (short) 304).encode();
                break;
            case 211:
                s += new StatusRecord(k, (short) 305).encode();
                break;
            // Unlisted values, including the 209 placeholder, emit nothing.
            default:
               break;
        }

        return s;
    }

    /**
     * Inverse of keyOf: each key owns an odd and an even id, and the flags choose which. kof is
     * true when exactly one of flipped and oddFirst is set, giving the even id. Example:
     * setFlags(true, false) makes kof true, so TYPE_6 returns 8; setFlags(true, true) makes it
     * false, so TYPE_6 returns 7.
     */
    public static int weightOf(byte handPart)
    {
        boolean kof = flipped ? !oddFirst : oddFirst;

        if(handPart == StatusRecord.TYPE_0_BIS)
        {
            return kof ? 2 : 1;
        }

        if(handPart == StatusRecord.TYPE_5)
        {
            return kof ? 4 : 3;
        }

        // TYPE_13 counts as TYPE_3 here; it is the key that carries TYPE_3's value in the 164,
        // 166, 168 and 170 encodings.
        if(handPart == StatusRecord.TYPE_13 || handPart == StatusRecord.TYPE_3)
        {
            return kof ? 6 : 5;
        }

        if(handPart == StatusRecord.TYPE_6)
        {
            return kof ? 8 : 7;
        }

        if(handPart == StatusRecord.TYPE_7)
        {
            return kof ? 10 : 9;
        }

        // Any key outside the five yields -1.
        return -1;
    }

    /**
     * Collapses each pair of ids (1-2, 3-4, up to 9-10) to one key, so an id's parity is lost here
     * and only the flags restore it in weightOf.
     */
    public static byte keyOf(int type)
    {
        switch(type)
        {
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
            case 9:
            case 10:
                return StatusRecord.TYPE_7;
            default:
                break;
        }

        return -1;
    }

    /**
     * Parses the uppercased string into the static entries, rebuilds codeMap from them and returns
     * one GestureInfo per map entry. Because codeMap is a HashMap, the returned list follows its
     * iteration order, not the key order of defaultSymbols.
     */
    public static List<GestureInfo> parseSymbols(String s)
    {
        List<GestureInfo> symbols = new ArrayList<>();
        entries = StatusRecord.parseAll(s.toUpperCase());
        rebuildCodeMap();

        // After rebuildCodeMap the map is not null and holds every key of its non-empty key array,
        // so this guard passes whenever it runs here.
        if(!(codeMap == null || codeMap.size() == 0))
        {
            for(Map.Entry<Byte, Integer> entry :  codeMap.entrySet())
            {
               symbols.add(new GestureInfo(weightOf(entry.getKey()), entry.getValue()));
            }
        }

        return symbols;
    }

    /**
     * Rebuilds codeMap from entries, and later puts replace earlier ones, so checks further down
     * win: a key holding both 0 and 10 ends up as 1, and a compound match replaces any
     * single-record value already set for TYPE_3 or TYPE_7. Compound checks search the whole
     * entries list, not a position, so the records they need can appear in any order.
     */
    public static void rebuildCodeMap()
    {
        if(codeMap == null)
            codeMap = new HashMap<>();

        // Cleared so values from a previous parse never carry over into this one.
        codeMap.clear();
        byte[] keys = new byte[]{StatusRecord.TYPE_0_BIS, StatusRecord.TYPE_5, StatusRecord.TYPE_3, StatusRecord.TYPE_6, StatusRecord.TYPE_7};

        for(int i = 0; i<keys.length;i++)
        {
            if(containsEntry(keys[i], (short) 0))
            {
                codeMap.put(keys[i], 0);
            }

            if(containsEntry(keys[i], (short) 10))
            {
                codeMap.put(keys[i], 1);
            }

            if(containsEntry(keys[i], (short) 11))
            {
                codeMap.put(keys[i], 2);
            }

            if(containsEntry(keys[i], (short) 145))
            {
                codeMap.put(keys[i], 3);
            }

            if(containsEntry(keys[i], (short) 144))
            {
                codeMap.put(keys[i], 5);
            }

            if(containsEntry(keys[i], (short) 90))
            {
                codeMap.put(keys[i], 6);
            }

            if(containsEntry(keys[i], (short) 91))
            {
                codeMap.put(keys[i], 7);
            }

            // Value 8 needs both records, mirroring encodeSymbol, which writes the pair.
            if(containsEntry(keys[i], (short) 83)
               && containsEntry(keys[i], (short) 85))
            {
                codeMap.put(keys[i], 8);
            }

            if(containsEntry(keys[i], (short) 146))
            {
                codeMap.put(keys[i], 10);
            }

            if(containsEntry(keys[i], (short) 32))
            {
                codeMap.put(keys[i], 160);
            }

            if(containsEntry(keys[i], (short) 275))
            {
                codeMap.put(keys[i], 208);
            }

            if(containsEntry(keys[i], (short) 304))
            {
                codeMap.put(keys[i], 210);
            }

            if(containsEntry(keys[i], (short) 305))
            {
                codeMap.put(keys[i], 211);
            }

            if(containsEntry(keys[i], (short) 260))
            {
                codeMap.put(keys[i], 162);
            }

            if(containsEntry(keys[i], (short) 258))
            {
                codeMap.put(keys[i], 163);
            }

        }

        if(containsEntry(StatusRecord.TYPE_10, (short) 33)
                && containsEntry(StatusRecord.TYPE_3, (short) 34)
                && containsEntry(StatusRecord.TYPE_11, (short) 24))
        {
            codeMap.put(StatusRecord.TYPE_3, 161);
        }

        if(containsEntry(StatusRecord.TYPE_12, (short) 33)
                && containsEntry(StatusRecord.TYPE_7, (short) 34))
        {
            codeMap.put(StatusRecord.TYPE_7, 161);
        }

        // The tail entries KEY_Q 256 and KEY_H 257 are never checked when parsing.

        if(containsEntry(StatusRecord.TYPE_13, (short) 259)
                && containsEntry(StatusRecord.TYPE_11, (short) 0))
        {
            codeMap.put(StatusRecord.TYPE_3, 164);
        }

        // For keys other than TYPE_3, 259 alone on the key means 164; TYPE_3 uses the TYPE_13 form
        // checked just above.
        for(int i = 0; i<keys.length;i++)
        {
            if(keys[i] != StatusRecord.TYPE_3 && containsEntry(keys[i], (short) 259))
            {
                codeMap.put(keys[i], 164);
            }
        }

        if(containsEntry(StatusRecord.TYPE_10, (short) 261)
                && containsEntry(StatusRecord.TYPE_3, (short) 262)
                && containsEntry(StatusRecord.TYPE_11, (short) 24))
        {
            codeMap.put(StatusRecord.TYPE_3, 165);
        }

        if(containsEntry(StatusRecord.TYPE_12, (short) 261)
                && containsEntry(StatusRecord.TYPE_7, (short) 262))
        {
            codeMap.put(StatusRecord.TYPE_7, 165);
        }

        if(containsEntry(StatusRecord.TYPE_13, (short) 282)
                && containsEntry(StatusRecord.TYPE_9, (short) 283)
                && containsEntry(StatusRecord.TYPE_11, (short) 0))
        {
            codeMap.put(StatusRecord.TYPE_3, 166);
        }

        if(containsEntry(StatusRecord.TYPE_7, (short) 282)
                && containsEntry(StatusRecord.TYPE_12, (short) 283))
        {
            codeMap.put(StatusRecord.TYPE_7, 166);
        }

        if(containsEntry(StatusRecord.TYPE_10, (short) 288)
                && containsEntry(StatusRecord.TYPE_3, (short) 289)
                && containsEntry(StatusRecord.TYPE_11, (short) 24))
        {
            codeMap.put(StatusRecord.TYPE_3, 167);
        }

        if(containsEntry(StatusRecord.TYPE_12, (short) 288)
                && containsEntry(StatusRecord.TYPE_7, (short) 289))
        {
            codeMap.put(StatusRecord.TYPE_7, 167);
        }

        if(containsEntry(StatusRecord.TYPE_13, (short) 291)
                && containsEntry(StatusRecord.TYPE_9, (short) 292)
                && containsEntry(StatusRecord.TYPE_11, (short) 0))
        {
            codeMap.put(StatusRecord.TYPE_3, 168);
        }

        if(containsEntry(StatusRecord.TYPE_7, (short) 291)
                && containsEntry(StatusRecord.TYPE_12, (short) 292))
        {
            codeMap.put(StatusRecord.TYPE_7, 168);
        }

        if(containsEntry(StatusRecord.TYPE_10, (short) 271)
                && containsEntry(StatusRecord.TYPE_3, (short) 272)
                && containsEntry(StatusRecord.TYPE_11, (short) 24))
        {
            codeMap.put(StatusRecord.TYPE_3, 169);
        }

        if(containsEntry(StatusRecord.TYPE_12, (short) 271)
                && containsEntry(StatusRecord.TYPE_7, (short) 272))
        {
            codeMap.put(StatusRecord.TYPE_7, 169);
        }

        // No TYPE_11 record is required here, in line with encodeSymbol's TYPE_3 form of 170.
        if(containsEntry(StatusRecord.TYPE_13, (short) 277)
                && containsEntry(StatusRecord.TYPE_9, (short) 278))
        {
            codeMap.put(StatusRecord.TYPE_3, 170);
        }

        if(containsEntry(StatusRecord.TYPE_7, (short) 277)
                && containsEntry(StatusRecord.TYPE_12, (short) 278))
        {
            codeMap.put(StatusRecord.TYPE_7, 170);
        }

        // Keys without any recognised entry get the default value
        List<Byte> unused = new ArrayList<>();
        for(int i = 0; i<keys.length;i++)
        {
            boolean has = false;
            for(Map.Entry<Byte, Integer> entry :  codeMap.entrySet())
            {
                if(entry.getKey() == keys[i])
                {
                    has = true;
                    break;
                }
            }

            if(!has)
                unused.add(keys[i]);
        }

        for(int i = 0; i<unused.size(); i++)
        {
            // 209 is a value encodeSymbol emits nothing for, so these keys drop out again when the
            // parsed symbols are encoded.
            codeMap.put(unused.get(i), 209);
        }
    }

    /**
     * Sets the two flags read by weightOf and both encoders; only whether they differ matters, so
     * (true, true) behaves like (false, false).
     */
    public static void setFlags(boolean left, boolean od)
    {
        flipped = left;
        oddFirst = od;
    }
}
