/*
 * Stands in for the host data-exploration program's datasets, which no registry serves.
 * Reads the Mirage data file: a tab-separated header of field names, then one entry per non-empty line.
 */
package mirage;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class MirageData {

	public static class Format {
		public String[] varName = new String[0];
	}


	public static class Entry {
		/** The values of the NUMBER fields, in field order. */
		public double[] x;
		/** Index into the dataset's colorQueue. */
		public int tag;
		/** Every field's value as read. */
		protected String[] _values;
	}


	public static class Dataset {
		public static final int NUMBER = 0, TEXT = 1;

		public Format format = new Format();
		public int[] fieldType = new int[0];
		public Vector entryVec = new Vector();
		/** A Color per tag; tag 0 is the default. */
		public Vector colorQueue = new Vector();

		public Dataset() {
			colorQueue.add(Color.red);
		}

		/** Reads a Mirage data file into a new dataset. */
		public static Dataset read(File file)
		throws IOException {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			Dataset result = new Dataset();
			Vector rows = new Vector();
			try {
				String header = in.readLine();
				if (header == null)
					throw new IOException("no field names in " + file);
				result.format.varName = header.split("\t", -1);
				for (String line=in.readLine(); line != null; line=in.readLine())
					if (line.length() > 0)
						rows.add(line.split("\t", -1));
			}
			finally {
				in.close();
			}

			int numFields = result.format.varName.length, numNumbers = 0;
			String[][] values = new String[rows.size()][numFields];
			for (int r=0; r<values.length; r++) {
				String[] row = (String[])rows.get(r);
				for (int f=0; f<numFields; f++)
					values[r][f] = f < row.length ? row[f] : "";
			}
			// A field is NUMBER when every non-empty value parses as a double.
			result.fieldType = new int[numFields];
			for (int f=0; f<numFields; f++) {
				result.fieldType[f] = NUMBER;
				for (int r=0; r<values.length && result.fieldType[f] == NUMBER; r++)
					if (values[r][f].length() > 0 && !isNumber(values[r][f]))
						result.fieldType[f] = TEXT;
				if (result.fieldType[f] == NUMBER)
					numNumbers++;
			}
			for (int r=0; r<values.length; r++) {
				Entry entry = new Entry();
				entry._values = values[r];
				entry.x = new double[numNumbers];
				for (int f=0, n=0; f<numFields; f++)
					if (result.fieldType[f] == NUMBER)
						entry.x[n++] = values[r][f].length() == 0 ? Double.NaN : Double.parseDouble(values[r][f]);
				result.entryVec.add(entry);
			}
			return result;
		}

		protected static boolean isNumber(String value) {
			try {
				Double.parseDouble(value);
				return true;
			}
			catch (NumberFormatException e) {
				return false;
			}
		}
	}
}
