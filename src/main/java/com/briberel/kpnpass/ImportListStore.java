package com.briberel.kpnpass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Gestor de la tabla import_list (SQLite)
 */
class ImportListStore
{
	// Campos null
	private String nullText = null;

	/**
	 * The context is kept only so that open() can build the helper. No query works until open()
	 * has run.
	 */
	private Context context;
	// Variables para base de datos
	private PassDbHelper helper;
	private SQLiteDatabase database;

	
	
	/**
	 * Actualiza el estado de un import.
	 * @param pImportId
	 * @param pErrorText
	 * @param pErrorFlag
	 * @param pImportFlag
	 * @return
	 */
	int updateImportStatus(Integer pImportId, String pErrorText, String pErrorFlag, String pImportFlag)
	{
		final ContentValues lvalues = new ContentValues();

		// nullText is always null, so this is a plain null check. A null argument stores the
		// default, while any other string is trimmed first, so "  " is stored as "".
		if (pErrorText != (this.nullText))
		{
			lvalues.put("ERROR_TEXT", pErrorText.trim());
		}
		else
		{
			lvalues.put("ERROR_TEXT", "");
		}
		if (pErrorFlag != (this.nullText))
		{
			lvalues.put("ERROR_FLAG", pErrorFlag.trim());
		}
		else
		{
			// A null error or import flag is stored as "N".
			lvalues.put("ERROR_FLAG", "N");
		}
		if (pImportFlag != (this.nullText))
		{
			lvalues.put("IMPORT_FLAG", pImportFlag.trim());
		}
		else
		{
			lvalues.put("IMPORT_FLAG", "N");
		}

		// The id is concatenated into the filter. A null id gives "IMPORT_ID = null", which
		// matches no row, so nothing is updated.
		String lupdate = "IMPORT_ID = " + pImportId;
		// Returns the number of rows changed, which is 0 when no import has that id.
		return database.update("IMPORT_LIST", lvalues, lupdate, null);
	}

	/**
	 * Insertar un registro en la tabla import_list.
	 * @param pCategory
	 * @param pCategoryId
	 * @param pName
	 * @param pWeb
	 * @param pEmail
	 * @param pAccount
	 * @param pPass
	 * @param pInfoPass
	 * @param pInfo
	 * @param pCreationDate
	 * @param pErrorText
	 * @param pErrorFlag
	 * @param pImportFlag
	 * @param pImportType
	 * @return
	 */
	long insertImport(String pCategory, Integer pCategoryId, String pName, String pWeb, String pEmail, String pAccount
								,String pPass, String pInfoPass, String pInfo, String pCreationDate, String pErrorText, String pErrorFlag
								,String pImportFlag, String pImportType)
	{
		final ContentValues lvalues = new ContentValues(); 

		// CATEGORY_ID is stored as given, so a null id becomes SQL NULL. The text columns store ""
		// instead.
		lvalues.put("CATEGORY_ID",pCategoryId);
		if (pCategory != (this.nullText))
		{
			// The category name and CREATION_DATE are stored untrimmed. Every other text column is
			// trimmed.
			lvalues.put("CATEGORY_NAME",pCategory);
		}
		else
		{
			lvalues.put("CATEGORY_NAME","");
		}

		if (pName != (this.nullText))
		{
			lvalues.put("NAME",pName.trim());
		}
		else
		{
			lvalues.put("NAME","");
		}

		if (pWeb != (this.nullText))
		{
			lvalues.put("WEB",pWeb.trim());
		}
		else
		{
			lvalues.put("WEB","");
		}

		if (pEmail != (this.nullText))
		{
			lvalues.put("EMAIL",pEmail.trim());
		}
		else
		{
			lvalues.put("EMAIL","");
		}

		if (pAccount != (this.nullText))
		{
			lvalues.put("ACCOUNT",pAccount.trim());
		}
		else
		{
			lvalues.put("ACCOUNT","");
		}

		if (pPass != (this.nullText))
		{
			lvalues.put("PASS",pPass.trim());
		}
		else
		{
			lvalues.put("PASS","");
		}

		if (pInfoPass != (this.nullText))
		{
			lvalues.put("INFO_PASS",pInfoPass.trim());
		}
		else
		{
			lvalues.put("INFO_PASS","");
		}

		if (pInfo != (this.nullText))
		{
			lvalues.put("INFO",pInfo.trim());
		}
		else
		{
			lvalues.put("INFO","");
		}

		if (pCreationDate != (this.nullText))
		{
			lvalues.put("CREATION_DATE",pCreationDate);
		}
		else
		{
			lvalues.put("CREATION_DATE","");
		}

		if (pErrorText != (this.nullText))
		{
			lvalues.put("ERROR_TEXT",pErrorText.trim());
		}
		else
		{
			lvalues.put("ERROR_TEXT","");
		}

		if (pErrorFlag != (this.nullText))
		{
			lvalues.put("ERROR_FLAG",pErrorFlag.trim());
		}
		else
		{
			lvalues.put("ERROR_FLAG","N");
		}

		if (pImportFlag != (this.nullText))
		{
			lvalues.put("IMPORT_FLAG",pImportFlag.trim());
		}
		else
		{
			lvalues.put("IMPORT_FLAG","N");
		}

		if (pImportType != (this.nullText))
		{
			lvalues.put("IMPORT_TYPE",pImportType.trim());
		}
		else
		{
			lvalues.put("IMPORT_TYPE","");
		}


		// Returns the new row id, or -1 if SQLite rejects the insert.
		return this.database.insert("IMPORT_LIST", null, lvalues);
	}

	ImportListStore(Context pContext)
	{
		this.context = pContext;
	}

	/**
	 * Apertura de la base de datos para insertar los campos
	 * @return
	 */
	public ImportListStore open()
	{
		this.helper = new PassDbHelper(this.context);
		// Callers must call open() before any query, and close() when finished.
		this.database = this.helper.getWritableDatabase();
		return this;
	}

	
	/**
	 * Obtiene los registros de un import.
	 * @param pImportId: Identificado import. -1 traer todos.
	 * @return
	 */
	ArrayList<SparseArray<String>> getImports(int pImportId)
	{
		String lwhere;
		// Filtro del import.
		if (pImportId != -1)
		{
			lwhere = " where 1 = 1 " + " AND IMPORT_ID = " + pImportId;
		} else
		{
			// The "1 = 1" keeps a valid WHERE clause, so the id condition can always be appended
			// with AND.
			lwhere = " where 1 = 1 ";
		}

		final ArrayList<SparseArray<String>> listRtn = new ArrayList<SparseArray<String>>();
		final String query = "SELECT * FROM IMPORT_LIST" + lwhere;
		final Cursor cursor = this.database.rawQuery(query, null);

		// An empty result gives an empty list, never null.
		if (cursor.moveToFirst())
	    {
	        do
	        {
				final SparseArray<String> values = new SparseArray<String>();
	            for (int i = 0; i < cursor.getColumnCount(); i++)
	            {
	               	// Each row is keyed by column index in SELECT * order. Adding or reordering
	               	// table columns shifts the indices callers read.
	               	values.put(i, cursor.getString(i));
	            }
	            listRtn.add(values);
	        } while (cursor.moveToNext());
	    }

		cursor.close();

		return listRtn;
	}

	/**
	 * Obtener registros de las listas por lenguaje
	 * @param pLanguage Lenguaje.
	 * @return
	 */
	ArrayList<SparseArray<String>> getListsByLanguage(String pLanguage)
	{
		final String lwhere = " where LANG = '" + pLanguage.trim() + "'";

		final ArrayList<SparseArray<String>> listRtn = new ArrayList<SparseArray<String>>();
		final String query = "SELECT * FROM LIST_V" + lwhere ;
		final Cursor cursor = this.database.rawQuery(query, null);

		if (cursor.moveToFirst())
	    {
	        do
	        {
				final SparseArray<String> values = new SparseArray<String>();
	            for (int i = 0; i < cursor.getColumnCount(); i++)
	            {
	               	values.put(i, cursor.getString(i));
	            }
	            listRtn.add(values);
	        } while (cursor.moveToNext());
	    }
		cursor.close();

		return listRtn;
	}


	/**
	 * Obtiene los valores guardados de una lista predefinida
	 * @param pLanguage    Idioma de la lista
	 * @param pListId      Identificador de la lista
	 * @return
	 */
	ArrayList<String> getListValues(String pLanguage, int pListId)
	{
		final String lwhere = " where LANG = '" + pLanguage.trim() + "' and LIST_ID = " + pListId;

		final ArrayList<String> listRtn = new ArrayList<String>();
		final String query = "SELECT * FROM LIST_V" + lwhere;
		final Cursor cursor = this.database.rawQuery(query, null);

		// Only the first matching row is read, and its columns become the list items in column
		// order. If nothing matches, the list is empty.
		if (cursor.moveToFirst())
	    {
	            for (int i = 0; i < cursor.getColumnCount(); i++)
	            {
	               	listRtn.add(cursor.getString(i));
	            }
	    }
		cursor.close();

		return listRtn;
	}

	/**
	 * Eliminar los imports que cumplan el filtro; todos si el filtro está vacío.
	 */
	int deleteImports(String pWhere)
	{
		String lwhere = pWhere;
		// pWhere is a bare condition without the WHERE keyword. An empty filter deletes every
		// import, and a null filter throws here.
		if(lwhere.length() == 0)
		{
			lwhere = " 1 = 1 ";
		}
		return this.database.delete("IMPORT_LIST" , lwhere, null);
	}
	


	/**
	 * Obtiene el historico de cambios de la lista en cuestión, sin el registro más reciente.
	 * @param pLanguage Lenguaje.
	 * @param pListId   Identificador de la lista.
	 * @return
	 */
	ArrayList<SparseArray<String>> getListHistory(String pLanguage, int pListId)
	{
		// Filtros
		final String lwhere = " where LANG = '" + pLanguage.trim() + "' and LIST_ID = " + pListId + " order by HIST_ID DESC ";

		final ArrayList<SparseArray<String>> listRtn = new ArrayList<SparseArray<String>>();
		final String query = "SELECT "
								+ " PASS , "
								+ "CREATION_DATE"
								+ " FROM LIST_HIST_V" + lwhere;
		final Cursor cursor = this.database.rawQuery(query, null);

		if (cursor.moveToFirst())
	    {
	        do
	        {
	        	// The most recent entry is left out. For example, 3 history rows for a list return
	        	// 2.
	        	if(!cursor.isFirst())
	        	{
						final SparseArray<String> values = new SparseArray<String>();
			            for (int i = 0; i < cursor.getColumnCount(); i++)
			            {
			               	values.put(i, cursor.getString(i));
			            }
			            listRtn.add(values);
	        	}
	        } while (cursor.moveToNext());
	    }
		cursor.close();

		return listRtn;
	}

	/**
	 * Cerramos conexión con la base de datos.
	 */
	void close()
	{
		// Closing the helper closes the database too. Call open() again before reuse.
		this.helper.close();
	}


	/**
	 * Devuelve los imports Flaggeados.
	 * @return array de los imports en sparce array
	 */
	ArrayList<SparseArray<String>> getFlaggedImports()
	{
		final ArrayList<SparseArray<String>> listRtn = new ArrayList<SparseArray<String>>();
		// Only rows flagged exactly 'Y' are returned. Inserts default the flag to "N", so those
		// rows never appear.
		final String query = "SELECT * FROM IMPORT_LIST WHERE IMPORT_FLAG = 'Y'";
		final Cursor cursor = this.database.rawQuery(query, null);

		if (cursor.moveToFirst())
	    {
	        do
	        {
				final SparseArray<String> values = new SparseArray<String>();
	            for (int i = 0; i < cursor.getColumnCount(); i++)
	            {
	               	values.put(i, cursor.getString(i));
	            }
	            listRtn.add(values);
	        } while (cursor.moveToNext());
	    }
		cursor.close();

		return listRtn;
	
	}

}
