/*
 * Translates in both directions between a list of GestureInfo key/mode pairs and a text encoding
 * built from GestureStore entries. Encoding goes through compose(list) or composeTailAdded. These
 * pick list items by key-code parity, map each key code to one of five groups with toBaseKey,
 * append the entries compose(int,int) emits for its mode, and convert the string with
 * ByteUtils.toBytes. Decoding goes through parse, which stores the decoded entries in ga, lets
 * buildCodeMap derive one mode per group, and turns each group back into a key code with
 * toCodeValue. All state is static and shared: INVERTED and SWAPPED steer both parity selection
 * and code mapping, and hasTail carries a flag from compose(int,int) back to composeTailAdded.
 */
package keycodes;

import util.ByteUtils;
import c2.GestureInfo;
import v1.GestureStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KeyCodes {

    /**
     * Entries decoded by the last parse call; buildCodeMap reads them only through containsKey, so
     * this list must be replaced before buildCodeMap runs.
     */
    public static List<GestureStore> ga = new ArrayList<>();
    /**
     * Maps a group byte to a mode number and is rebuilt by buildCodeMap; after a build every one
     * of the five groups has an entry, 209 when no mode was recognised.
     */
    public static HashMap<Byte, Integer> codeMap = new HashMap<>();
    /**
     * Only whether INVERTED and SWAPPED differ matters to the code here, both for parity selection
     * and in toCodeValue, so (true, true) behaves exactly like (false, false).
     */
    public static boolean INVERTED = false;
    public static boolean SWAPPED = false;
    /**
     * Set by compose(int,int) for modes 162, 163 and 164 and read by composeTailAdded; it is
     * cleared only at the start of composeTailAdded.
     */
    public static boolean hasTail = false;

    /**
     * Linear scan for an entry with both this code and value; a null or empty ga gives false, so
     * every check in buildCodeMap then fails and all groups end up with 209.
     */
    public static boolean containsKey(byte code, short v) {
        if(ga == null || ga.size() == 0) return false;
        for(int i=0; i<ga.size(); i++) {
            if(ga.get(i).code == code && ga.get(i).value == v) return true;
        }
        return false;
    }

    /**
     * Uses mode 209, the same default buildCodeMap gives unrecognised groups; key codes follow the
     * current flags, e.g. with both flags false GROUP_1 to GROUP_5 become 1, 3, 5, 7, 9.
     */
    public static List<GestureInfo>getBaseList() {
        List<GestureInfo> list = new ArrayList<>();
        byte[]keys = {GestureStore.GROUP_1, GestureStore.GROUP_2, GestureStore.GROUP_3, GestureStore.GROUP_4, GestureStore.GROUP_5};
        for(int i=0; i<5; i++) {
            list.add(new GestureInfo(toCodeValue(keys[i]), 209));
        }

        return list;
    }

    /** 生成编码字符串
     */
    public static byte[]composeTailAdded(List<GestureInfo>list) {
        // Reset is needed because compose(int,int) only ever sets the flag, so a value left over
        // from an earlier call would otherwise add the closing pair.
        hasTail = false;
        String codes = "";
        // Takes even key codes when the flags differ and odd ones when they agree, the opposite
        // half from compose(list); a negative key code has remainder -1 and is taken by neither.
        // Example: with both flags false, key code 5 is encoded here and 6 only by compose(list).
        for(int i=0; i<list.size(); i++) {
            GestureInfo g = list.get(i);

            // 在反相模式下，翻译成文本字符串
            if(INVERTED && (!SWAPPED && g.getKeyCode()%2==0 || SWAPPED && g.getKeyCode()%2==1)) {
                codes += compose(g.getKeyCode(), g.getMode());
            }
            // 在正常模式下
            else if(!INVERTED && (SWAPPED && g.getKeyCode()%2==0 || !SWAPPED && g.getKeyCode()%2==1)) {
                codes += compose(g.getKeyCode(), g.getMode());
            }
        }
        // The closing pair is appended once after all items, however many items used modes 162 to
        // 164.
        if(hasTail) {
            codes += new GestureStore(GestureStore.CODE_Q, (short)256).toText();
            codes += new GestureStore(GestureStore.CODE_H, (short)257).toText();
        }
        // 处理空字符串
        if(codes.isEmpty()) codes += new GestureStore(GestureStore.CODE_G, (short)0, 0).toText();
        return ByteUtils.toBytes(codes);
    }

    /**
     * Modes 162 to 164 still set hasTail here, but this method never appends the closing pair for
     * them.
     */
    public static byte[]compose(List<GestureInfo>list) {
        String codes = "";
        for(int i=0; i<list.size(); i++) {
            GestureInfo g = list.get(i);

            // 在反相模式下，翻译成文本字符串
            if(INVERTED && (SWAPPED && g.getKeyCode()%2==0 || !SWAPPED && g.getKeyCode()%2==1)) {
                codes += compose(g.getKeyCode(), g.getMode());
            }
            // 在正常模式下
            else if(!INVERTED && (!SWAPPED && g.getKeyCode()%2==0 || SWAPPED && g.getKeyCode()%2==1)) {
                codes += compose(g.getKeyCode(), g.getMode());
            }
        }
        // 处理空字符串
        if(codes.isEmpty()) codes += new GestureStore(GestureStore.CODE_G, (short)0).toText();
        return ByteUtils.toBytes(codes);
    }

    /**
     * Modes without a case, such as 4, 9 or 209, return an empty string; a key code outside 1 to
     * 10 becomes group byte -1 and is still written for the single-group modes.
     */
    public static String compose(int keyCode, int mode) {

        String text = "";
        // Both key codes of a pair map to the same group, so parity changes only which compose
        // method selects the item, not the entries written.
        byte code = toBaseKey(keyCode);

        // Each mode writes fixed values that buildCodeMap looks for to recover the mode, so a
        // value changed here must be changed there too.
        switch(mode) {
            case 0:
                text = new GestureStore(code, (short)0).toText();
                break;
            case 1:
                text= new GestureStore(code, (short)10).toText();
                break;
            case 2:
                text= new GestureStore(code, (short)11).toText();
                break;
            case 3:
                text= new GestureStore(code, (short)145).toText();
                break;
            case 5:
                text= new GestureStore(code, (short)144).toText();
                break;
            case 6:
                text= new GestureStore(code, (short)90).toText();
                break;
            case 7:
                text= new GestureStore(code, (short)91).toText();
                break;
            case 8:
                // Mode 8 is the only single-group mode that writes two entries, and buildCodeMap
                // reports it only when both 83 and 85 are present.
                text= new GestureStore(code, (short)83).toText();
                text+= new GestureStore(code, (short)85).toText();
                break;
            case 10:
                text= new GestureStore(code, (short)146).toText();
                break;
            case 160:
                text = new GestureStore(code, (short)32).toText();
                break;
            case 161:
                // 组合编码只对第三组和第五组有效
                if(code == GestureStore.GROUP_3) {
                    // Group 3 combinations add a CODE_N 24 entry that group 5 ones lack, and
                    // buildCodeMap requires it for group 3; other groups get an empty string.
                    text = new GestureStore(GestureStore.CODE_S, (short)33).toText() + new GestureStore(code, (short)34).toText();
                    text += new GestureStore(GestureStore.CODE_N, (short)24).toText();
                }
                else if(code == GestureStore.GROUP_5) {
                    text = new GestureStore(GestureStore.CODE_W, (short)33).toText() + new GestureStore(code, (short)34).toText();
                }
                break;
            case 162:
                text += new GestureStore(code, (short)260).toText();
                // Modes 162 to 164 rely on the closing pair that composeTailAdded appends after
                // the whole list.
                hasTail = true;
                break;
            case 163:
                text += new GestureStore(code, (short)258).toText();
                hasTail = true;
                break;
            case 164:
                // Group 3 writes 259 under CODE_L rather than its own byte; buildCodeMap
                // recognises it by CODE_L with CODE_N 0, and toCodeValue maps CODE_L to group 3's
                // codes.
                if(code == GestureStore.GROUP_3) {
                    text += new GestureStore(GestureStore.CODE_L, (short)259).toText();
                    text += new GestureStore(GestureStore.CODE_N, (short)0).toText();
                    hasTail = true;
                }
                else {
                    text += new GestureStore(code, (short)259).toText();
                    hasTail = true;
                }
                break;
            case 165:
                if(code == GestureStore.GROUP_3) {
                    text = new GestureStore(GestureStore.CODE_S, (short)261).toText() + new GestureStore(code, (short)262).toText();
                    text += new GestureStore(GestureStore.CODE_N, (short)24).toText();
                }
                else if(code == GestureStore.GROUP_5) {
                    text = new GestureStore(GestureStore.CODE_W, (short)261).toText() + new GestureStore(code, (short)262).toText();
                }
                break;
            case 166:
                if(code == GestureStore.GROUP_3) {
                    // In modes 166, 168 and 170, group 3 uses CODE_L and CODE_H and never its own
                    // group byte, while group 5 puts its own byte first and CODE_W second.
                    text = new GestureStore(GestureStore.CODE_L, (short)282).toText() + new GestureStore(GestureStore.CODE_H, (short)283).toText();
                    text += new GestureStore(GestureStore.CODE_N, (short)0).toText();
                }
                else if(code == GestureStore.GROUP_5) {
                    text = new GestureStore(code, (short)282).toText() + new GestureStore(GestureStore.CODE_W, (short)283).toText();
                }
                break;
            case 167:
                if(code == GestureStore.GROUP_3) {
                    text = new GestureStore(GestureStore.CODE_S, (short)288).toText() + new GestureStore(code, (short)289).toText();
                    text += new GestureStore(GestureStore.CODE_N, (short)24).toText();
                }
                else if(code == GestureStore.GROUP_5) {
                    text = new GestureStore(GestureStore.CODE_W, (short)288).toText() + new GestureStore(code, (short)289).toText();
                }
                break;
            case 168:
                if(code == GestureStore.GROUP_3) {
                    text = new GestureStore(GestureStore.CODE_L, (short)291).toText() + new GestureStore(GestureStore.CODE_H, (short)292).toText();
                    text += new GestureStore(GestureStore.CODE_N, (short)0).toText();
                }
                else if(code == GestureStore.GROUP_5) {
                    text = new GestureStore(code, (short)291).toText() + new GestureStore(GestureStore.CODE_W, (short)292).toText();
                }
                break;
            case 169:
                if(code == GestureStore.GROUP_3) {
                    text = new GestureStore(GestureStore.CODE_S, (short)271).toText() + new GestureStore(code, (short)272).toText();
                    text += new GestureStore(GestureStore.CODE_N, (short)24).toText();
                }
                else if(code == GestureStore.GROUP_5){
                    text = new GestureStore(GestureStore.CODE_W, (short)271).toText() + new GestureStore(code, (short)272).toText();
                }
                break;
            case 170:
                if(code == GestureStore.GROUP_3) {
                    // Unlike modes 166 and 168, group 3's mode 170 adds no CODE_N entry, and
                    // buildCodeMap checks only the two entries written here.
                    text = new GestureStore(GestureStore.CODE_L, (short)277).toText() + new GestureStore(GestureStore.CODE_H, (short)278).toText();
                }
                else if(code == GestureStore.GROUP_5){
                    text = new GestureStore(code, (short)277).toText() + new GestureStore(GestureStore.CODE_W, (short)278).toText();
                }
                break;

            case 208:
                text = new GestureStore(code, (short)275).toText();
                break;

            case 210:
                text = new GestureStore(code, (short)304).toText();
                break;

            case 211:
                text = new GestureStore(code, (short)305).toText();
                break;

        }

        return text;
    }

    /**
     * Yields one item per codeMap entry in HashMap iteration order, not group order, with key
     * codes chosen by the flags current at this call.
     */
    public static List<GestureInfo> parse(String text) {
        List<GestureInfo> list = new ArrayList<>();
        // 使用全大写方式进行解码
        ga = GestureStore.fromString(text.toUpperCase());
        // Must follow the assignment to ga, since it reads the new entries through containsKey.
        buildCodeMap();

        if(codeMap != null && codeMap.size() != 0) {
            Iterator<Map.Entry<Byte, Integer>> it = codeMap.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Byte, Integer> kv = it.next();
                list.add(new GestureInfo(toCodeValue(kv.getKey()), kv.getValue()));
            }
        }
        return list;
    }

    /**
     * 构建键映射表
     */
    public static void buildCodeMap() {

        if(codeMap == null) codeMap = new HashMap<>();
        // Clearing drops the previous parse's modes, so groups absent from this text fall through
        // to 209.
        codeMap.clear();

        byte[]keys = {GestureStore.GROUP_1, GestureStore.GROUP_2, GestureStore.GROUP_3, GestureStore.GROUP_4, GestureStore.GROUP_5};
        for(int i=0; i<keys.length; i++) {
            // Checks run in a fixed order and put replaces earlier values, so the last matching
            // line wins; for example entries 0 and 146 under GROUP_1 give mode 10.
            if(containsKey(keys[i], (short)0)) codeMap.put(keys[i], 0);
            if(containsKey(keys[i], (short)10)) codeMap.put(keys[i], 1);
            if(containsKey(keys[i], (short)11)) codeMap.put(keys[i], 2);
            if(containsKey(keys[i], (short)145)) codeMap.put(keys[i], 3);
            if(containsKey(keys[i], (short)144)) codeMap.put(keys[i], 5);
            if(containsKey(keys[i], (short)90)) codeMap.put(keys[i], 6);
            if(containsKey(keys[i], (short)91)) codeMap.put(keys[i], 7);
            if(containsKey(keys[i], (short)83) && containsKey(keys[i], (short)85)) codeMap.put(keys[i], 8);
            if(containsKey(keys[i], (short)146)) codeMap.put(keys[i], 10);

            if(containsKey(keys[i], (short)32)) codeMap.put(keys[i], 160);
            if(containsKey(keys[i], (short)275)) codeMap.put(keys[i], 208);
            if(containsKey(keys[i], (short)304)) codeMap.put(keys[i], 210);
            if(containsKey(keys[i], (short)305)) codeMap.put(keys[i], 211);
            if(containsKey(keys[i], (short)260)) codeMap.put(keys[i], 162);
            if(containsKey(keys[i], (short)258)) codeMap.put(keys[i], 163);
        }

        // Combination checks run after the per-group loop, so they override any single-value mode
        // already found for group 3 or 5.
        if(containsKey(GestureStore.CODE_S, (short)33) && containsKey(GestureStore.GROUP_3, (short)34) && containsKey(GestureStore.CODE_N, (short)24)) codeMap.put(GestureStore.GROUP_3, 161);
        if(containsKey(GestureStore.CODE_W, (short)33) && containsKey(GestureStore.GROUP_5, (short)34)) codeMap.put(GestureStore.GROUP_5, 161);
        if(containsKey(GestureStore.CODE_L, (short)259) && containsKey(GestureStore.CODE_N, (short)0)) codeMap.put(GestureStore.GROUP_3, 164);
        // Group 3 is skipped because its mode 164 is written under CODE_L and detected on the line
        // above.
        for(int i=0; i<keys.length; i++) if(keys[i] != GestureStore.GROUP_3 && containsKey(keys[i], (short)259)) codeMap.put(keys[i], 164);
        if(containsKey(GestureStore.CODE_S, (short)261) && containsKey(GestureStore.GROUP_3, (short)262) && containsKey(GestureStore.CODE_N, (short)24)) codeMap.put(GestureStore.GROUP_3, 165);
        if(containsKey(GestureStore.CODE_W, (short)261) && containsKey(GestureStore.GROUP_5, (short)262)) codeMap.put(GestureStore.GROUP_5, 165);
        if(containsKey(GestureStore.CODE_L, (short)282) && containsKey(GestureStore.CODE_H, (short)283) && containsKey(GestureStore.CODE_N, (short)0)) codeMap.put(GestureStore.GROUP_3, 166);
        if(containsKey(GestureStore.GROUP_5, (short)282) && containsKey(GestureStore.CODE_W, (short)283)) codeMap.put(GestureStore.GROUP_5, 166);
        if(containsKey(GestureStore.CODE_S, (short)288) && containsKey(GestureStore.GROUP_3, (short)289) && containsKey(GestureStore.CODE_N, (short)24)) codeMap.put(GestureStore.GROUP_3, 167);
        if(containsKey(GestureStore.CODE_W, (short)288) && containsKey(GestureStore.GROUP_5, (short)289)) codeMap.put(GestureStore.GROUP_5, 167);
        if(containsKey(GestureStore.CODE_L, (short)291) && containsKey(GestureStore.CODE_H, (short)292) && containsKey(GestureStore.CODE_N, (short)0)) codeMap.put(GestureStore.GROUP_3, 168);
        if(containsKey(GestureStore.GROUP_5, (short)291) && containsKey(GestureStore.CODE_W, (short)292)) codeMap.put(GestureStore.GROUP_5, 168);
        if(containsKey(GestureStore.CODE_S, (short)271) && containsKey(GestureStore.GROUP_3, (short)272) && containsKey(GestureStore.CODE_N, (short)24)) codeMap.put(GestureStore.GROUP_3, 169);
        if(containsKey(GestureStore.CODE_W, (short)271) && containsKey(GestureStore.GROUP_5, (short)272)) codeMap.put(GestureStore.GROUP_5, 169);
        if(containsKey(GestureStore.CODE_L, (short)277) && containsKey(GestureStore.CODE_H, (short)278)) codeMap.put(GestureStore.GROUP_3, 170);
        if(containsKey(GestureStore.GROUP_5, (short)277) && containsKey(GestureStore.CODE_W, (short)278)) codeMap.put(GestureStore.GROUP_5, 170);

        // 处理空内容
        List<Byte> lack = new ArrayList<>();
        // The comparison unboxes the Byte key, so values are compared rather than object identity.
        for(int i=0; i<keys.length; i++) {
            boolean given = false;
            Iterator<Map.Entry<Byte, Integer>> it = codeMap.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Byte, Integer> kv = it.next();
                if(kv.getKey() == keys[i]) {
                    given = true;
                    break;
                }
            }
            if(!given) lack.add(keys[i]);
        }

        // Groups given 209 produce no entries when encoded again, since compose(int,int) has no
        // case for that mode.
        for(int i=0; i<lack.size(); i++) {
            codeMap.put(lack.get(i), 209);
        }
    }

    /**
     * Returns a group's odd code when the flags agree and its even code when they differ; any
     * other byte gives -1. Example: INVERTED true and SWAPPED false give GROUP_2 code 4, and
     * toBaseKey(4) returns GROUP_2 again.
     */
    public static int toCodeValue(byte code) {
        // 如果对换了编码
        boolean swapped = SWAPPED;
        if(INVERTED) swapped = !SWAPPED;

        if(code == GestureStore.GROUP_1) return swapped ? 2 : 1;
        else if(code == GestureStore.GROUP_2) return swapped ? 4 : 3;
        else if(code == GestureStore.GROUP_3 || code == GestureStore.CODE_L) return swapped ? 6 : 5;
        else if(code == GestureStore.GROUP_4) return swapped ? 8 : 7;
        else if(code == GestureStore.GROUP_5) return swapped ? 10 : 9;
        else return -1;
    }

    /**
     * Ignores the flags, so both codes of a pair give the same group, e.g. 1 and 2 both give
     * GROUP_1.
     */
    public static byte toBaseKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case 2:
                return GestureStore.GROUP_1;
            case 3:
            case 4:
                return GestureStore.GROUP_2;
            case 5:
            case 6:
                return GestureStore.GROUP_3;
            case 7:
            case 8:
                return GestureStore.GROUP_4;
            case 9:
            case 10:
                return GestureStore.GROUP_5;
            default:
                return -1;
        }
    }

    public static void setInverted(boolean inverted, boolean swapped) {
        INVERTED = inverted;
        SWAPPED = swapped;
    }
}
