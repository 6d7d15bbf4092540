package com.briberel.kpnpass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gestor de la tabla login_user (SQLite)
 */
class LoginUserStore
{
	private String nullText = null;
	private Context context;
	private PassDbHelper helper;
	private SQLiteDatabase database;

	/**
	 * Devuelve el idioma actual del dispositivo, si no lo encuentra, devuelve el lenguaje por defecto.
	 *
	 * @return
	 */
	private String getCurrentLanguage()
	{
		// "EN" is the fallback if reading the device locale throws.
		String lrtnLanguage = "EN";

		try
		{
			// The code is upper-cased so it compares with "EN" and the LOOKUP codes. For example,
			// "es" becomes "ES".
			lrtnLanguage = Locale.getDefault().getLanguage().toUpperCase();
		} catch (Exception ex)
		{
			// Se coge el lenguage por defecto.
		}

		return lrtnLanguage;
	}

	/**
	 * Actualiza las contraseñas del usuario en la base de datos.
	 *
	 * @param pUser
	 * @param pPassword
	 * @param pPasswordPattern
	 * @param pPasswordFinger
	 * @param pEmail
	 * @param pLoginType
	 * @return
	 */
	int updateLogin(String pUser, String pPassword, String pPasswordPattern, String pPasswordFinger, String pEmail, String pLoginType)
	{
		final ContentValues lvalues = new ContentValues();

		// Every argument must be non-null, because trim() is called on each with no defaults.
		lvalues.put("PASSWORD", pPassword.trim());
		lvalues.put("PATTERN_PASSWORD", pPasswordPattern.trim());
		lvalues.put("FINGER_PASSWORD", pPasswordFinger.trim());
		lvalues.put("EMAIL", pEmail.trim());
		lvalues.put("LOGIN_TYPE", pLoginType.trim());
		String lwhere = "USER = ?";

		// The user is bound as a parameter. Returns the number of rows updated, which is 0 if the
		// user does not exist.
		return this.database.update("LOGIN_USER", lvalues, lwhere, new String[] { String.valueOf(pUser) });
	}

	/**
	 * Constructor de la clase
	 *
	 * @param pContext contexto de la ventana donde se abre la clase
	 */
	LoginUserStore(Context pContext)
	{
		this.context = pContext;
	}

	/**
	 * Apertura de la base de datos para insertar los campos
	 *
	 * @return
	 */
	public LoginUserStore open()
	{
		this.helper = new PassDbHelper(this.context);
		this.database = this.helper.getWritableDatabase();
		return this;
	}

	/**
	 * Encontrar el usuario por nombre de usuario (para login básico)
	 *
	 * @param pEmail
	 * @return
	 */
	String findUser(String pEmail)
	{
		String lwhere = " where USER = ?";
		String lrtnUser;
		final String query = "SELECT " + "USER" + " FROM LOGIN_USER" + lwhere;
		// Matches the trimmed argument against the USER column.
		final Cursor cursor = this.database.rawQuery(query, new String[] { pEmail.trim() });

		try
		{
			if (cursor.moveToFirst())
			{
				lrtnUser = cursor.getString(0);
			} else
			{
				// "?" means either no such user or a failed query, so callers have to test for it.
				lrtnUser = "?";
			}

		} catch (final Exception ex)
		{
			lrtnUser = "?";
		} finally
		{
			cursor.close();
		}

		return lrtnUser;
	}

	/**
	 * Obtiene la contraseña para el usuario según el tipo de contraseña a obtener.
	 *
	 * @param pUser
	 * @param pLoginType
	 * @return
	 */
	String getPassword(String pUser, String pLoginType)
	{
		String lrtnPassword;
		String lcolumnPassword = "";

		String lwhere = " where USER = ?";

		final String query = "SELECT " + "PASSWORD " + ", " + "PATTERN_PASSWORD " + ", " + "FINGER_PASSWORD" + " FROM LOGIN_USER" + lwhere;

		// Only "PA", "PT" and "FI" select a column. Any other code leaves the name empty, no
		// column matches, and "?" is returned. A null code throws before the query runs.
		switch (pLoginType)
		{
			// Password
			case "PA":
				lcolumnPassword = "PASSWORD";
				break;
			// Pattern
			case "PT":
				lcolumnPassword = "PATTERN_PASSWORD";
				break;
			// Huella
			case "FI":
				lcolumnPassword = "FINGER_PASSWORD";
				break;
			default:
				break;
		}

		// All three password columns are fetched, and the column name picked above decides which
		// one is returned.
		final Cursor cursor = this.database.rawQuery(query, new String[] { pUser.trim() });

		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						if (cursor.getColumnName(i).equals(lcolumnPassword))
						{
							lrtnPassword = cursor.getString(i);
							// Returning here still runs the finally block, so the cursor is
							// closed.
							return lrtnPassword;
						}
					}
				} while (cursor.moveToNext());
			}

			lrtnPassword = "?";

		} catch (final Exception ex)
		{
			lrtnPassword = "?";
		} finally
		{
			cursor.close();
		}

		return lrtnPassword;
	}

	/**
	 * Insertar usuario en la tabla
	 *
	 * @param pUSER
	 * @param pPassword
	 * @param pEmail
	 * @param pSecretQuestion1
	 * @param pSecretAnswer1
	 * @param pSecretQuestion2
	 * @param pSecretAnswer2
	 * @param pPassPattern
	 * @param pPassFinger
	 * @param pLoginType
	 * @param pIDDevice
	 * @param pMACDevice
	 * @param pAESKey
	 * @param pIV
	 * @param pCreationDate
	 */
	void insertUser(String pUSER, String pPassword, String pEmail, String pSecretQuestion1, String pSecretAnswer1
			, String pSecretQuestion2, String pSecretAnswer2, String pPassPattern, String pPassFinger, String pLoginType, String pIDDevice
			, String pMACDevice, String pAESKey, String pIV, String pCreationDate)
	{
		// The fingerprint password is the only argument allowed to be null. All others are trimmed
		// and must be non-null.
		if (pPassFinger == (this.nullText))
		{
			pPassFinger = "";
		}

		final ContentValues lvalues = new ContentValues();

		lvalues.put("USER", pUSER.trim());
		lvalues.put("PASSWORD", pPassword.trim());
		lvalues.put("EMAIL", pEmail.trim());
		lvalues.put("SECRETQ1", pSecretQuestion1.trim());
		lvalues.put("SECRETA1", pSecretAnswer1.trim());
		lvalues.put("SECRETQ2", pSecretQuestion2.trim());
		lvalues.put("SECRETA2", pSecretAnswer2.trim());
		lvalues.put("PATTERN_PASSWORD", pPassPattern.trim());
		lvalues.put("FINGER_PASSWORD", pPassFinger.trim());
		lvalues.put("LOGIN_TYPE", pLoginType.trim());
		lvalues.put("DEVICE_ID", pIDDevice.trim());
		lvalues.put("MAC_ADDRESS", pMACDevice.trim());
		lvalues.put("AESKEY", pAESKey.trim());
		lvalues.put("AESIV", pIV.trim());
		// CREATION_DATE is stored untrimmed.
		lvalues.put("CREATION_DATE", pCreationDate);

		// The insert result is discarded, so the caller is not told when the insert fails.
		this.database.insert("LOGIN_USER", null, lvalues);
	}

	/**
	 * Cerramos conexión con la base de datos.
	 */
	public void close()
	{
		this.helper.close();
	}

	/**
	 * Obtenemos el primer usuario de la base de datos.
	 *
	 * @return
	 */
	String getFirstUser()
	{
		String lrtnUser;
		// There is no WHERE or ORDER BY, so the row returned is whichever one SQLite yields first.
		final String query = "SELECT " + "USER" + " FROM LOGIN_USER";

		try
		{
			final Cursor cursor = this.database.rawQuery(query, null);

			if (cursor.moveToFirst())
			{
				{
					lrtnUser = cursor.getString(0);
				}
				cursor.close();
			} else
			{
				cursor.close();
				lrtnUser = "?";
			}
		} catch (final Exception ex)
		{
			ex.printStackTrace();
			lrtnUser = "?";
		}

		return lrtnUser;
	}

	/**
	 * Obtenemos el tipo de login del primer usuario de la base de datos.
	 * @return
	 */
	String getLoginType()
	{
		String lrtnValue;
		// Reads LOGIN_TYPE from the first row with no user filter, so it assumes a single login
		// user.
		final String query = "SELECT " + "LOGIN_TYPE" + " FROM LOGIN_USER";
		final Cursor cursor = this.database.rawQuery(query, null);

		try
		{
			if (cursor.moveToFirst())
			{
				{
					lrtnValue = cursor.getString(0);
				}
			} else
			{
				cursor.close();
				lrtnValue = "?";
			}
		} catch (final Exception ex)
		{
			lrtnValue = "?";
		} finally
		{
			cursor.close();
		}

		return lrtnValue;
	}

	/**
	 * Obtenemos el key aes del usuario actual
	 *
	 * @return
	 */
	String getAesKey()
	{
		String lrtnAesKey;

		// Unfiltered like the other single-user reads. "?" is returned when the table is empty.
		final String query = "SELECT " + "AESKEY" + " FROM LOGIN_USER";
		final Cursor cursor = this.database.rawQuery(query, null);

		try
		{
			if (cursor.moveToFirst())
			{
				{
					lrtnAesKey = cursor.getString(0);
				}
			} else
			{
				cursor.close();
				lrtnAesKey = "?";
			}
		} catch (final Exception ex)
		{
			lrtnAesKey = "?";
		} finally
		{
			cursor.close();
		}

		return lrtnAesKey;
	}

	/**
	 * Obtenemos el IV aes del usuario actual
	 *
	 * @return
	 */
	String getAesIv()
	{
		String lrtnAesIv;

		final String query = "SELECT " + "AESIV" + " FROM LOGIN_USER";
		final Cursor cursor = this.database.rawQuery(query, null);

		try
		{
			if (cursor.moveToFirst())
			{
				{
					lrtnAesIv = cursor.getString(0);
				}
			} else
			{
				cursor.close();
				lrtnAesIv = "?";
			}
		} catch (final Exception ex)
		{
			lrtnAesIv = "?";
		} finally
		{
			cursor.close();
		}

		return lrtnAesIv;
	}

	/**
	 * obtener datos password, finger, pattern y email
	 *
	 * @return
	 */
	public List<String> getCredentials()
	{
		final List<String> lrtnCredentials = new ArrayList<String>();

		// The list order is PASSWORD, FINGER_PASSWORD, PATTERN_PASSWORD, EMAIL, which differs from
		// getPassword's column order. Callers index by this order. An empty table gives an empty
		// list.
		final String query = "SELECT " + "PASSWORD " + ", " + "FINGER_PASSWORD " + ", " + "PATTERN_PASSWORD "
				+ ", " + "EMAIL" + " FROM LOGIN_USER";
		final Cursor cursor = this.database.rawQuery(query, null);

		if (cursor.moveToFirst())
		{
			for (int i = 0; i < cursor.getColumnCount(); i++)
			{
				lrtnCredentials.add(cursor.getString(i));
			}
		}
		cursor.close();
		return lrtnCredentials;
	}

	/**
	 * Devuelve el idioma actual
	 *
	 * @return
	 */
	String resolveLanguage()
	{
		String lrtnLanguage = this.getCurrentLanguage();

		String lwhere = "SELECT " + "CODE" + " FROM LOOKUP" + " where " + "TYPE" + " = 'LANGUAGE'";

		// El idioma del dispositivo si no es inglés, si tiene idioma hay que verificar que se pueda parsear su nombre.
		if (!(lrtnLanguage.equals("EN")))
		{
			lwhere = lwhere + " and CODE = '" + lrtnLanguage + "'";
			final Cursor cursor = this.database.rawQuery(lwhere, null);
			try
			{
				// Si se pudo obtener su idioma y esta dentro de los idiomas disponibles se pone el idioma.
				if (cursor.getCount() > 0)
				{
					cursor.close();
				} else
				{
					// Se pone idioma por defecto si no hay traduccion de este.
					lrtnLanguage = "EN";
				}
			} catch (final Exception ex)
			{
				// Se pone idioma por defecto si no hay traduccion de este.
				lrtnLanguage = "EN";
			} finally
			{
				cursor.close();
			}

		}

		return lrtnLanguage;
	}

}
