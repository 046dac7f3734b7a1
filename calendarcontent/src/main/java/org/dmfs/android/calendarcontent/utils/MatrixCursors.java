package org.dmfs.android.calendarcontent.utils;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Build;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatrixCursors
{
	private final static String[] defaultColumns = new String[] { "_id" };


	/**
	 * Create a MatrixCursor with the given columns and rows. If no columns are given, the columns of the first row are used.
	 * 
	 * @param columns
	 *            The columns of the cursor, may be <code>null</code>.
	 * @param rows
	 *            A {@link List} of {@link ContentValues}, one for each row.
	 * @return A {@link MatrixCursor} containing the rows, or an empty cursor with an "_id" column if there are no rows.
	 */
	public final static MatrixCursor create(String[] columns, List rows)
	{
		// With no rows, the given columns are ignored and the cursor gets only an "_id" column.
		if (rows == null || rows.size() == 0)
		{
			return new MatrixCursor(defaultColumns);
		}
		String[] finalColumns = columns;
		if (finalColumns == null)
		{
			/*
			 * If no columns are provided, use the columns of the first row to deduce the list of columns.
			 */
			ContentValues values = (ContentValues) rows.get(0);

			// keySet() only exists from API level 11 on, so older versions collect the keys from
			// valueSet() instead.
			if (Build.VERSION.SDK_INT < 11)
			{
				/*
				 * Before Honeycomb, keySet() is not available. We have to work around it.
				 */
				Set<Map.Entry<String, Object>> vals = values.valueSet();
				finalColumns = new String[vals.size()];
				int i = 0;
				for (Map.Entry<String, Object> v : vals)
				{
					finalColumns[i++] = v.getKey();
				}
			}
			else
			{
				// Key order follows the ContentValues' internal map, so the column order is not
				// guaranteed.
				Set<String> tmpCols = values.keySet();
				finalColumns = tmpCols.toArray(new String[tmpCols.size()]);
			}
		}

		MatrixCursor cursor = new MatrixCursor(finalColumns);

		// add values
		for (ContentValues row : (List<ContentValues>) rows)
		{
			// The row is added before the null check, so a null entry still becomes a row with
			// all-null values.
			MatrixCursor.RowBuilder rowBuilder = cursor.newRow();

			if (row == null)
			{
				continue;
			}

			for (String col : finalColumns)
			{
				// A column missing from this row gets null. Keys the row has but finalColumns
				// doesn't are dropped.
				rowBuilder.add(row.get(col));
			}
		}

		return cursor;
	}

}
