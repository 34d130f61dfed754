/*
 * Static helpers for random numbers, sorting and keeping small data in the record store. Game
 * properties are one string of entries in the form [n]=value. getValue and setValue find or
 * rewrite an entry by its number, and the int and bool helpers convert through them. loadGameProps
 * and saveGameProps keep the whole string as record 1 of the GAMEPROPS store.
 */
package cylalio.mobile;

import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class Util
  {
    private static Random random = new Random();

    private Util() {
      // Prevent instantiation
    }

    /**
     * range must be positive; zero throws ArithmeticException.
     */
    public static int randomInt(int range) {
      return Math.abs(random.nextInt()) % range;
    }

    /**
     * Insertion sort in which each element moves left past smaller neighbours: [3,5,1] becomes
     * [5,3,1] after one swap, and equal values keep their order.
     */
    public static void sortDescending(int[] array) {
      for (int i = 0; i < array.length; i++) {
        int j = i;
        while (j > 0 && array[j - 1] < array[j]) {
          swap(array, j, j - 1);
          j--;
        }
      }
    }

    private static void swap(int[] array, int i, int j) {
      int temp = array[i];
      array[i] = array[j];
      array[j] = temp;
    }

    /**
     * The store is created if absent. The first save adds what becomes record 1 in a fresh store,
     * and later saves overwrite record 1. Any exception gives false.
     */
    public static boolean saveRecord(String name, byte[] data) {
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore(name, true);

        if (rs.getNumRecords() == 0) {
          rs.addRecord(data, 0, data.length);
        } else {
          rs.setRecord(1, data, 0, data.length);
        }
        return true;
      } catch (Exception e) {
        return false;
      } finally {
        try {
          if (rs != null) {
            rs.closeRecordStore();
          }
        } catch (Exception e) {
          // do nothing
        }
      }
    }

    /**
     * Returns null on any failure, including an empty store, which this call creates if it did not
     * exist.
     */
    public static byte[] loadRecord(String name) {
      byte[] data = null;
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore(name, true);
        data = rs.getRecord(1);
      } catch (Exception e) {
        // do nothing
      } finally {
        try {
          if (rs != null) {
            rs.closeRecordStore();
          }
        } catch (Exception e) {
          // do nothing
        }
      }
      return data;
    }

    public static String loadGameProps() {
      String props = null;
      byte[] data = Util.loadRecord("GAMEPROPS");
      if (data != null) {
        props = new String(data);
      }
      return props;
    }

    public static void saveGameProps(String props) {
      if (props != null) {
        Util.saveRecord("GAMEPROPS", props.getBytes());
      }
    }

    /**
     * A value runs to the next '[' or to the end, so values cannot contain '['. For
     * "[1]=5[2]=abc", index 2 finds the key at 5 and returns "abc". A missing key or null text
     * gives defValue.
     */
    public static String getValue(String text, int valueIndex, String defValue) {
      String key = "[" + valueIndex + "]=";
      String value;
      if (text != null && (valueIndex = text.indexOf(key)) != -1) {
        int endIndex = text.indexOf("[", valueIndex + 1);
        if (endIndex == -1) {
          value = text.substring(valueIndex + key.length());
        } else {
          value = text.substring(valueIndex + key.length(), endIndex);
        }
      } else {
        value = defValue;
      }
      return value;
    }

    /**
     * Replaces an existing key's value up to the next '[', or appends the entry; null text starts
     * empty. Setting key 1 to "7" in "[1]=5[2]=abc" gives "[1]=7[2]=abc".
     */
    public static String setValue(String text, int valueIndex, String newValue) {
      String key = "[" + valueIndex + "]=";
      if (text == null) {
        text = "";
      }
      int index = text.indexOf(key);
      if (index == -1) {
        return text + key + newValue;
      }
      int nextKeyIndex = text.indexOf("[", index + 1);
      if (nextKeyIndex == -1) {
        return text.substring(0, index) + key + newValue;
      }
      String part1 = text.substring(0, index);
      String part2 = key + newValue + text.substring(nextKeyIndex);
      return part1 + part2;
    }

    public static int getInt(String text, int valueIndex, int valueDefault) {
      String sval;
      if ((sval = getValue(text, valueIndex, null)) == null) {
        return valueDefault;
      }
      // A stored value that is not a number throws NumberFormatException.
      return Integer.parseInt(sval);
    }
    public static String setInt(String text, int valueIndex, int intValue) {
      return setValue(text, valueIndex, "" + intValue);
    }

    public static boolean getBool(String text, int valueIndex, boolean bDefault) {
      String sval;
      if ((sval = getValue(text, valueIndex, null)) == null) {
        return bDefault;
      }
      // Any nonzero number reads as true.
      return (Integer.parseInt(sval) != 0) ? true : false;
    }
    public static String setBool(String text, int valueIndex, boolean bValue) {
      return setValue(text, valueIndex, bValue ? "1" : "0");
    }
  }
