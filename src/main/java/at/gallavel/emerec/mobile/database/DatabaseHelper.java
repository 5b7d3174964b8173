package at.gallavel.emerec.mobile.database;

import android.content.Context;

/**
 * Hands out the one DbHelper of the application, so every user shares its database and open count.
 */
public final class DatabaseHelper
{
  private static DbHelper instance;
  private static Context  owner;

  private DatabaseHelper()
  {
  }

  public static synchronized DbHelper getInstance(final Context context)
  {
    final Context application = context.getApplicationContext();
    if (instance == null || owner != application)
    {
      instance = new DbHelper(application);
      owner = application;
    }
    return instance;
  }
}
