/*
 * Copies the app's SQLite database file between internal app storage and a "Headache log" folder
 * on external storage, and exports data for sharing. Imports overwrite the internal database file.
 * Before that, the current file is copied to an external backup path. Afterwards
 * DBAdapter.verifyDatabase decides whether to keep the new file or to empty it and restore the
 * backup. fileSetup fills the static internalFile, externalFile and externalFileFolder fields,
 * which each copy method reads straight after calling it with its own target path. Exports write
 * either the database or a comma- or tab-separated spreadsheet into the external folder and pass
 * it to a share chooser as a FileProvider URI, and failures are reported with toasts rather than
 * thrown.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileHelper {

    /**
     * Shared state, set by fileSetup and fileSelector and read by the copy methods. Each fileSetup
     * call overwrites all three, so their values always belong to the most recent path passed in.
     * Calling one copy method from inside another therefore repoints externalFile.
     */
    static File internalFile;
    static File externalFile;
    static File externalFileFolder;

    static final String packageName = "lorlelix.andrew.headachelog";
    static final String folderName = "Headache log";
    static final String dbFileName = "headacheLog.hdb";
    public static final String dbDropBoxBackupFileName = "headacheLogDropBoxBackup.hdb";
    public static final String dbBackupFileName = "headachlogbackup.hdb";
    static final String externalFolder = "Headache log";
    /**
     * Paths relative to the external storage root: "Headache log/headacheLog.hdb" for exports and
     * "Headache log/headachlogbackup.hdb" for the restore point.
     */
    static final String externalPath = externalFolder + "/" + dbFileName;
    static final String externalBackupPath = externalFolder + "/" + dbBackupFileName;

    /**
     * The file picker's filter matches this as a substring, not a suffix, so a name such as
     * "old.hdb.txt" is also listed.
     */
    static final String FTYPE = ".hdb";
    public static final String database_extension = FTYPE;

    /*
     * Get the internal and external files and paths
     * and perform basic maintenance.
     */
    private static boolean fileSetup(Context context, String path) {

        // Becomes true only when external storage is writable and the internal database file
        // exists. The mounted-state check below only decides whether the folder is created and a
        // toast shown; it does not change the result.
        boolean passedMinimumFileCheck = false;

        try {
            String state;
            File sd = Environment.getExternalStorageDirectory();

            //Check read/write permissions
            if (sd.canWrite()) { //Ensure read AND write permissions

                //Link source and destination files
                internalFile = getInternalDbFile(context); //source
                // Resolves the caller's relative path against the storage root, e.g.
                // externalBackupPath gives <root>/Headache log/headachlogbackup.hdb.
                externalFile = new File(sd, path);
                externalFileFolder = new File(sd, externalFolder);

                //Check that Storage is mounted for writing
                state = Environment.getExternalStorageState();

                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(context,
                    		context.getResources().getString(R.string.filehelper_no_sd),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Creates the folder so that a later FileOutputStream on externalFile can
                    // create the file inside it. The return value is ignored, since mkdirs also
                    // returns false when the folder already exists.
                    externalFileFolder.mkdirs();
                }
                
                //Check that internal database file exists
                if(!internalFile.exists()) {
                	Toast.makeText(context,
                			context.getResources().getString(R.string.filehelper_no_db),
                			Toast.LENGTH_LONG).show();
                } else {
                	passedMinimumFileCheck = true;
                }

            } else {
                Toast.makeText(context,
                		context.getResources().getString(R.string.filehelper_no_access),
                        Toast.LENGTH_LONG).show();
            }
            
        } catch (Exception e) {
            // Any exception here, including one thrown while resolving the internal file, leaves
            // the result false, so callers skip their copy.
            Toast.makeText(context,
            		context.getResources().getString(R.string.error)
                            + " 87: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        
        return passedMinimumFileCheck;

    }

    /**
     * Replace the current database with the database located in the selected file.
     */
	static Boolean importFile(Context context, Uri importFileUri, boolean isContentIntent, ContentResolver contentResolver) {
        // On Android P and later, this resolves the path through an open DBAdapter connection; see
        // getInternalDbFile.
        File internalDBFile = getInternalDbFile(context);
        // Only the non-content branch reads from this File. Content URIs are read through the
        // ContentResolver instead, because their path need not be a real file path.
        File importFile = new File(importFileUri.getPath());
        Boolean finalSuccess = false;

        //Backup current database
        DBAdapter headacheAdapter = new DBAdapter(context);
        // The same adapter instance is opened and closed here, before the backup copy, and used
        // again after the copy for verifyDatabase.
        headacheAdapter.open();
        headacheAdapter.close();
        // Writes the restore point to externalBackupPath. restoreBackupDbFromSd reads it back if
        // the imported file fails verification.
        backupDbToSd(context);

        try {
            boolean copySuccess;
            if (isContentIntent) {
                // Try-with-resources initialises the input first. If openInputStream throws, the
                // output stream is never created and the internal file is not truncated.
                try (InputStream inputStream = contentResolver.openInputStream(importFileUri);
                     FileOutputStream outputStream = new FileOutputStream(internalDBFile)) {
                    byte[] buf = new byte[1024];
                    int length;
                    // read returns -1 at end of stream. The > 0 test also ends the loop on a
                    // zero-length read.
                    while ((length = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, length);
                    }
                    outputStream.close();
                    Toast.makeText(context,
                            context.getResources().getString(R.string.filehelper_import_success),
                            Toast.LENGTH_LONG).show();
                    copySuccess = true;
                } catch (Exception e) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.error)
                                    + " 131: " + e.toString(), Toast.LENGTH_LONG).show();
                    // A failed copy still falls through to verification below, which decides
                    // whether the backup is restored.
                    copySuccess = false;
                }
            } else {
                //Get internal and external channels
                FileOutputStream outStream = new FileOutputStream(internalDBFile);
                FileChannel outChannel = outStream.getChannel();
                FileInputStream dataStream = new FileInputStream(importFile);
                FileChannel dataChannel = dataStream.getChannel();
                //Connect the 2 channels to complete transfer
                outChannel.transferFrom(dataChannel, 0, dataChannel.size());
                dataChannel.close();
                outChannel.close();
                copySuccess = true;
            }

            //Confirm that an intact database was provided
            finalSuccess = copySuccess;
            if(headacheAdapter.verifyDatabase()) {
				Toast.makeText(context,
						context.getResources().getString(R.string.filehelper_import_success),
						Toast.LENGTH_LONG).show();
				headacheAdapter.close();
            } else {
                headacheAdapter.close();
                // The rejected file is emptied, then overwritten from the backup. This order keeps
                // the file present, which fileSetup inside the restore requires.
                clearRejectedDb(context);
                //Restore from backup
                restoreBackupDbFromSd(context);
                finalSuccess = false;
                Toast.makeText(context,
                        context.getResources().getString(R.string.file_helper_invalid_db),
                        Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.error)
                            + " 112: " + e.toString(), Toast.LENGTH_LONG).show();
		}

        // True only when the copy succeeded and verifyDatabase accepted the result. An exception
        // in the outer try leaves it false.
        return finalSuccess;
    }

    /*
     * Let user select which file to import as local database
     */
	static void fileSelector(final Context context) {

		// Set to true only when storage is writable and the mkdirs target exists. Only then is the
		// picker dialog built.
		Boolean success = false;

        DBAdapter headacheAdapter_output = new DBAdapter(context);
        headacheAdapter_output.open();
        headacheAdapter_output.close();

		String state;

		try {
			File sd = Environment.getExternalStorageDirectory();

			if (sd.canWrite()) { // Ensure read AND write permissions

				// Link source and destination files
                internalFile = getInternalDbFile(context); //source
				externalFile = new File(sd, externalPath);
				externalFileFolder = new File(sd, externalFolder);

				// Check that Storage is mounted for reading
				state = Environment.getExternalStorageState();
				// Despite its name, this is the database file path itself. exists() below is true
				// whether that path is the existing database file or a directory that mkdirs has
				// just created.
				File internalFileFolder = getInternalDbFile(context);

				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(context,
							context.getResources().getString(R.string.filehelper_no_sd),
							Toast.LENGTH_LONG).show();
				} else {
					externalFileFolder.mkdirs();
				}

                internalFileFolder.mkdirs();

				if (internalFileFolder.exists()) {
					success = true;
				} else {
					Toast.makeText(context,
                            "Unable to create internal directory",
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(context,
						context.getResources().getString(R.string.filehelper_no_access),
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(context,
                    context.getResources().getString(R.string.error)
							+ " 102: " + e.toString(), Toast.LENGTH_LONG)
					.show();
		}
	
		//Display file picker if no errors
		if(success) {
			
			String[] mFileList = {};

			// When the folder is missing, mFileList stays an empty array and the dialog shows the
			// message branch. File.list itself returns null when the folder cannot be read.
			if(externalFileFolder.exists()){
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						// Subdirectories are accepted as well. Picking one passes a directory name
						// to fileTrans.
						return filename.contains(FTYPE) || sel.isDirectory();
					}
				};
				mFileList = externalFileFolder.list(filter);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setNegativeButton(context.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			builder.setTitle(context.getResources().getString(R.string.filehelper_import_title));

			if(mFileList == null) {
				builder.create();
			}

			// With no matching entries, or a folder that could not be listed, the dialog shows a
			// message instead of a list.
			if(mFileList != null && mFileList.length>0) {
				// mFileList is reassigned above, so it is not effectively final. The anonymous
				// listener needs this final copy to capture it.
				final String[] mFileList_temp = mFileList;
				builder.setItems(mFileList, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped row, which lines up with the array
						// passed to setItems.
						final String fileName = mFileList_temp[which];
						FileHelper.fileTrans(context, fileName);
					}									
				});
			} else {
				builder.setMessage(context.getResources().getString(
                        R.string.filehelper_import_msg));
			}
			
			builder.show();
		}


    }
	
	/**
	 * Asks for confirmation, then copies <root>/Headache log/<fileName> over the internal database
	 * file. Unlike importFile, this path makes no backup and does not call verifyDatabase.
	 */
	private static void fileTrans(final Context context, final String fileName) {

		AlertDialog.Builder fileOperationDialog = new AlertDialog.Builder(context);
		fileOperationDialog.setTitle(context.getResources().getString(R.string.filehelper_import_title));
		fileOperationDialog.setMessage(context.getResources().getString(
                R.string.filehelper_overwrite_warning));
		fileOperationDialog.setPositiveButton(context.getResources().getString(R.string.ok),
												new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				File sd = Environment.getExternalStorageDirectory();
				
				if (sd.canWrite()) { // Ensure read AND write permissions

                    File internalSourceFile = getInternalDbFile(context); //source

					// java.io.File normalises the doubled separator, so this resolves to a
					// single-slash path inside the export folder.
					File externalDbFile = new File(sd, externalFolder + "//" + fileName);

					try {
                        // createNewFile only creates the file if it is missing and returns false
                        // otherwise. If it throws, the toast is shown but the copy below is still
                        // attempted.
                        internalSourceFile.createNewFile();
					} catch (IOException e) {
						Toast.makeText(context,
                                context.getResources().getString(R.string.error)
										+ " 257: " + e.toString(),
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}

					/* Get internal and external channels */
					try {
						FileInputStream dataS = new FileInputStream(externalDbFile);
						FileChannel dataC = dataS.getChannel();
						// The input is opened first here, so a missing source throws before the
						// internal file is truncated.
						FileOutputStream outS = new FileOutputStream(internalSourceFile);
						FileChannel outC = outS.getChannel();
						
						//Connect the 2 channels to complete transfer
						outC.transferFrom(dataC,0, dataC.size());
						dataC.close();
						outC.close();
						
						Toast.makeText(context,
								context.getResources().getString(R.string.filehelper_import_success), 
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Toast.makeText(context,
                                context.getResources().getString(R.string.error)
										+ " 280: " + e.toString(),
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(context,
                            context.getResources().getString(R.string.filehelper_no_access),
							Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		// An empty handler. The builder's button still dismisses the dialog, so nothing is copied.
		fileOperationDialog.setNegativeButton(context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});		
		
		fileOperationDialog.show();
	
	}

    /**
     * Unlike the other helpers, this is an instance method. It copies the internal database to the
     * export path without sharing it.
     */
    public void copyDbToSd(final Context context) {

        if (fileSetup(context, externalPath)) {

            try {
                // Get internal and external channels
				FileInputStream inStream = new FileInputStream(
						internalFile);
				FileChannel inChannel = inStream.getChannel();
				FileOutputStream outStream = new FileOutputStream(externalFile);
				FileChannel outChannel = outStream.getChannel();
				
				// Connect the 2 channels to complete transfer
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				inChannel.close();
				outChannel.close();

            } catch (Exception e) {
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.error)
                                + " 333: \n" + e.toString(),
                        Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(context,
                    context.getResources().getString(R.string.error)
                            + " 288", Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Backup the database that currently exists on internal storage.
     * This is used as a restore point in case of import failure.
     */
	private static void backupDbToSd(final Context context) {

		// Points externalFile at the backup path. Afterwards externalFile refers to the backup
		// file, not the export file.
		if (fileSetup(context, externalBackupPath)) {

			// Try-with-resources closes both streams even when transferFrom throws. The explicit
			// channel closes inside are a second, harmless close.
			try (FileInputStream inStream = new FileInputStream(
						internalFile);
				 FileOutputStream outStream = new FileOutputStream(externalFile)) {
				// Get internal and external channels
                //Source
				FileChannel inChannel = inStream.getChannel();
                //Destination
				FileChannel outChannel = outStream.getChannel();
				
				// Connect the 2 channels to complete transfer
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				inChannel.close();
				outChannel.close();

			} catch (Exception e) {
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.error)
                                + " 333: \n" + e.toString(),
                        Toast.LENGTH_LONG).show();
			}
		} else {

            Toast.makeText(context,
					context.getResources().getString(R.string.error)
							+ " 288", Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Replace the internal database with the backup database located on external storage.
     * Called when the imported database fails verification.
     */
    private static void restoreBackupDbFromSd(final Context context) {

        // fileSetup requires the internal file to exist. After a failed verification it still
        // exists, because clearRejectedDb truncates it rather than deleting it.
        if (fileSetup(context, externalBackupPath)) {

            try {
                // Get internal and external channels
                //Source
                FileInputStream inStream = new FileInputStream(
                        externalFile);
                FileChannel inChannel = inStream.getChannel();
                //Destination
                FileOutputStream outStream = new FileOutputStream(internalFile);
                FileChannel outChannel = outStream.getChannel();

                // Connect the 2 channels to complete transfer
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                inChannel.close();
                outChannel.close();

            } catch (Exception e) {
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.error)
                                + " 333: \n" + e.toString(),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context,
                    context.getResources().getString(R.string.error)
                            + " 288", Toast.LENGTH_LONG).show();
        }
    }

	static void exportDB(final Context context) {

        // A copy that throws ends the export, so no stale or partial file is shared.
        if(fileSetup(context, externalPath)) {

			/* Get internal and external channels */
			try {
				// The source and target come from the fileSetup call just above: the internal
				// database and <root>/Headache log/headacheLog.hdb.
				FileInputStream inStream = new FileInputStream(internalFile);
				FileChannel inChannel = inStream.getChannel();
				FileOutputStream outStream = new FileOutputStream(externalFile);
				FileChannel outChannel = outStream.getChannel();
				
				//Connect the 2 channels to complete transfer
				outChannel.transferFrom(inChannel,0, inChannel.size());
				inChannel.close();
				outChannel.close();

			} catch (Exception e) {
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.error)
                                + " 333: \n" + e.toString(),
                        Toast.LENGTH_LONG).show();
                return;
			}

			//Send external database file
			try {
				
				//Setup current date
				DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy",
											Locale.getDefault());
				Calendar c = Calendar.getInstance();
				
    			Intent intent=new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("file/db");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        context.getResources().getString(R.string.app_name)
						+ " "
                        + context.getResources().getString(R.string.database)
                        + " "
						+ dateFormat.format(c.getTime()));

                // The authority is the package name plus ".provider", so it must match the
                // provider declared for the app. getUriForFile throws if externalFile lies outside
                // the paths the provider exposes, and the catch below turns that into a toast.
                Uri uri = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext()
                                .getPackageName() + ".provider",
                        externalFile);

                // Lets the app chosen in the chooser read the content URI without needing storage
                // permission itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                context.startActivity(Intent.createChooser(intent,
                        context.getResources().getString(R.string.export_database)));

			} catch (Exception e) {
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.error)
                                + " 282: \n" + e.toString(),
                        Toast.LENGTH_LONG).show();
			}

		} else {
            Toast.makeText(context,
                    context.getResources().getString(R.string.error)
                            + " 288", Toast.LENGTH_LONG).show();
		}
	}

    /**
     * @param columnOrder A String specifying which column to order results by.
     */
	static void exportSpreadsheet(final Context context, long startDateMillis, long endDateMillis,
                                  String graphType, String columnOrder) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Spreadsheet type 0 gives a comma. Any other value gives a tab.
        String columnSeparator = getColumnSeparator(context);

		String fileType;
		// Spreadsheet type 1 gives the .tsv extension. Any other value gives .csv.
		if (SettingsHelper.getSpreadsheetType(context) == 1) {
			fileType = ".tsv";
		} else {
			fileType = ".csv";
		}
		
		// The name is fixed, so each export overwrites the previous spreadsheet in the folder.
		final String backupFileName = "Headache Log" + fileType;
		
		// Used for its checks and to set externalFileFolder, where the spreadsheet is written. The
		// database export file at externalPath is not touched here.
		if(fileSetup(context, externalPath)) {
			DBAdapter headacheAdapter = new DBAdapter(context);
			
			//Setup current date
			DateFormat exportSpreadsheetNameDateFormat = Utility.defaultDateFormat;
			Calendar calendar = Calendar.getInstance();
			
			String title = context.getResources().getString(R.string.all_headache_logs)
					+ " " + exportSpreadsheetNameDateFormat.format(calendar.getTime());
			
			// A start of 0 means no range was chosen. The title then keeps the "all logs" text
			// with today's date, and endDateMillis does not appear in it.
			if (startDateMillis != 0) {
				Calendar startDate = Calendar.getInstance();
				startDate.setTimeInMillis(startDateMillis);
				
				Calendar endDate = Calendar.getInstance();
				endDate.setTimeInMillis(endDateMillis);

                DateFormat rangeDateFormat = Utility.defaultDateFormat;

				title = context.getResources().getString(R.string.headache_logs_from)
						+ " " + rangeDateFormat.format(startDate.getTime())
						+ " - " + rangeDateFormat.format(endDate.getTime());
			}
			
			File backup = null;
			FileWriter fw = null;
			Cursor headacheLogCursor = null;
			try {
				// FileWriter creates or truncates the file. fileSetup has just created
				// externalFileFolder when storage was mounted.
				backup = new File(externalFileFolder, backupFileName);
				fw = new FileWriter(backup);

                //COLUMN HEADERS
				fw.append(context.getResources().getText(R.string.date));
				fw.append(columnSeparator);
				fw.append(context.getResources().getText(R.string.time));
				fw.append(columnSeparator);
				fw.append(context.getResources().getText(R.string.duration));
				fw.append(columnSeparator);
				fw.append(context.getResources().getText(R.string.severity));
				fw.append(columnSeparator);
				// The same preference is checked again for every row, so the relief header and the
				// relief cells are written together or not at all.
				if (preferences.getBoolean(
                        context.getResources().getString(R.string.pref_key_track_relief), false)) {
					fw.append(context.getResources().getText(R.string.relief));
					fw.append(columnSeparator);
				}
				fw.append(context.getResources().getText(R.string.pains));
				fw.append(columnSeparator);
				fw.append(context.getResources().getText(R.string.locations));
				fw.append(columnSeparator);
				fw.append(context.getResources().getText(R.string.triggers));
				fw.append(columnSeparator);
				fw.append(context.getResources().getText(R.string.medications));
				fw.append(columnSeparator);
				fw.append(context.getResources().getText(R.string.notes));
				
				headacheAdapter.open();
				// The loop below reads the cursor columns by position: 0 is the id, 1 the time in
				// milliseconds, 2 the duration, 3 severity, 4 notes and 5 relief. The query's
				// column order must keep these positions.
				headacheLogCursor =
						headacheAdapter.getMainLogsOrdered(startDateMillis, endDateMillis, graphType,
								columnOrder);

				String scaleString = preferences.getString(
                        context.getString(R.string.pref_key_severity_scale),
                        "0");
				// The stored severity scale is a string preference, defaulting to "0", and is
				// passed to convertScaleValue for both severity and relief.
				int scale = Integer.parseInt(scaleString);
				
				// With no matching logs, moveToFirst returns false and the file holds only the
				// header row.
				if (headacheLogCursor.moveToFirst()) {
					do {
						DateFormat dateFormat = Utility.dayMonthDayYearNoComma;
						Calendar date = Calendar.getInstance();
						date.setTimeInMillis(headacheLogCursor.getLong(1));
						String formattedDate = dateFormat.format(date.getTime());
						
						DateFormat timeFormat = Utility.getTimeFormat(context);
						String formattedTime = timeFormat.format(date.getTime());
						
						// Each row begins with a newline rather than ending with one, so the file
						// has no trailing newline.
						fw.append('\n');
						fw.append(formattedDate); // Date
						fw.append(columnSeparator);
						fw.append(formattedTime); // Time
						fw.append(columnSeparator);

						float duration = headacheLogCursor.getFloat(2);
						// The duration cell holds the cleaned number followed by its unit label
						// from Utility.getTimeLabel.
						String time = Utility.getCleanDuration(duration) + " " +
								Utility.getTimeLabel(duration, context);
						fw.append(time); // Duration
						fw.append(columnSeparator);

						fw.append(String.valueOf(
								Utility.convertScaleValue(headacheLogCursor.getInt(3), scale)));
						fw.append(columnSeparator);

						//Save relief value only if to be tracked
						if (preferences.getBoolean(context.getResources().getString(
								R.string.pref_key_track_relief), false)) {
							fw.append(String.valueOf(
									Utility.convertScaleValue(headacheLogCursor.getInt(5), scale)));
							fw.append(columnSeparator);
						}
						
						// The id is read as an int and widened to long for the tag lookups.
						long headacheID = headacheLogCursor.getInt(0);
						
						String pains = RecordsListFragment.getTagsForHeadache("painLogs",
								"painTypes", headacheAdapter, headacheID);
						// A null tag string leaves the cell empty. The separator is still appended
						// so that later columns stay aligned.
						if (pains != null) {
							fw.append(Utility.cleanStringForCSV(pains));
						}
						fw.append(columnSeparator);
						
						String locations = RecordsListFragment.getTagsForHeadache(
								"locationLogs", "locationTypes", headacheAdapter,
								headacheID);
						if (locations != null) {
							fw.append(Utility.cleanStringForCSV(locations));
						}
						fw.append(columnSeparator);
						
						String triggers = RecordsListFragment.getTagsForHeadache(
								"triggerLogs", "triggerTypes", headacheAdapter,
								headacheID);
						if (triggers != null) {
							fw.append(Utility.cleanStringForCSV(triggers));
						}
						fw.append(columnSeparator);
						
						String medications = RecordsListFragment
								.getTagsWithAmountForHeadache("medicationLogs",
										"medicationTypes", headacheAdapter,
										headacheID);
						if (medications != null) {
							fw.append(Utility.cleanStringForCSV(medications));
						}
						fw.append(columnSeparator);
						
						//Fetch notes
						String notes = headacheLogCursor.getString(4);
						// Double quotes are stripped from the notes, which are then wrapped in
						// quotes. A separator or line break inside the notes therefore stays
						// within one cell.
						notes = "\"" + notes.replace("\"","") + "\"";
						
						fw.append(notes);
						fw.append(columnSeparator);
						
					} while (headacheLogCursor.moveToNext());
				}
				
				fw.flush();
				fw.close();
				headacheAdapter.close();
				headacheLogCursor.close();
			} catch (IOException e) {
				// Setting backup to null below means the share step is skipped and a toast is
				// shown instead.
				e.printStackTrace();
				// A file that could not be written whole is not shared.
				backup = null;
				if (headacheLogCursor != null) headacheLogCursor.close();
				headacheAdapter.close();
				try {
					if (fw != null) fw.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}

			//Send external spreadsheet
			Intent sendIntent=new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/csv");
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			// The intent is built in every case, but it is started only when the file was written
			// without an IOException.
			if(backup!=null){
				Uri uri = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext()
                                .getPackageName() + ".provider",
                        backup);
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(Intent.createChooser(sendIntent,
						context.getResources().getString(R.string.filehelper_export_title)));
			} else {
                Toast.makeText(context,
                        context.getResources().getString(R.string.error)
                                + " 119",
                        Toast.LENGTH_LONG).show();
            }
		} else {
            Toast.makeText(context,
                    context.getResources().getString(R.string.error)
                            + " 129", Toast.LENGTH_LONG).show();
		}
    }

    public static File getInternalDbFile(Context context) {
        String internalPath;

        // On Android P and later, the path comes from the open database connection. Earlier
        // versions build it from the data directory, the package name and dbFileName.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DBAdapter headacheAdapter = new DBAdapter(context);
			SQLiteDatabase db = headacheAdapter.getDB();
            // Write-ahead logging is switched off on the connection before its path is read.
            // Callers then copy the file at that path byte for byte.
            db.disableWriteAheadLogging();
            internalPath = db.getPath();
		} else {
			internalPath = Environment.getDataDirectory() + "//data//" + packageName + "//databases//" + dbFileName;
        }

        File internalFile = new File(internalPath);
        // Logs the resolved absolute path under the "DROPTEST" tag.
        Utility.log("DROPTEST", "get internal path: " + internalFile.getAbsolutePath());

        return internalFile;
    }

    public static String getInternalDbFolder(Context context) {
        String internalPath;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DBAdapter headacheAdapter = new DBAdapter(context);
            SQLiteDatabase db = headacheAdapter.getDB();
            db.disableWriteAheadLogging();
			String path = db.getPath();
			File internalFile = new File(path);
            internalPath = internalFile.getParent();
        } else {
            // This fixed path ends with a separator, while the Android P branch returns
            // getParent(), which has none. Callers that append a file name must allow for both
            // forms.
            internalPath = Environment.getDataDirectory() + "//data//" + packageName + "//databases//";
        }

        Utility.log("DROPTEST", "get internal database folder: " + internalPath);

        return internalPath;
    }

    /**
     * Path-based variant of importFile: backup, copy, then verify. When the copy fails it returns
     * false without verification or restore. importProvidedFile opens the source first, so a
     * missing source does not truncate the internal file.
     */
    public static Boolean importFileAndVerify(Context context, String importFilePath) {
        //Backup current database
        backupDbToSd(context);

        boolean importSuccessful = importProvidedFile(importFilePath, context);

        if(!importSuccessful) {
            return false;
        }

        //Confirm that an intact database was provided
        DBAdapter headacheAdapter = new DBAdapter(context);
        boolean verified = false;
        // The result is true only if verifyDatabase accepts the copied file. Otherwise the file is
        // emptied and the backup copied back before false is returned.
        if(headacheAdapter.verifyDatabase()) {
            verified = true;
        } else {
            clearRejectedDb(context);
            //Restore from backup
            restoreBackupDbFromSd(context);
        }

        headacheAdapter.close();

        return verified;
    }

    /**
     * Empties a database that failed verification, in place, so that it can be opened again for
     * the restore (a foreign schema would make the helper's upgrade fail).
     */
    private static void clearRejectedDb(Context context) {
        try {
            // A FileOutputStream opened in its default mode truncates the file to zero length and
            // leaves it in place. This path comes from getDatabasePath and DBAdapter.DATABASE_NAME
            // rather than from getInternalDbFile.
            new FileOutputStream(context.getDatabasePath(DBAdapter.DATABASE_NAME)).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Boolean importProvidedFile(String importFilePath, Context context) {
        Boolean finalSuccess = false;

        File sd = Environment.getExternalStorageDirectory();

        // Without write access to external storage, nothing is copied and false is returned.
        if (sd.canWrite()) { // Ensure read AND write permissions
            File dataDbFile = new File(importFilePath);
            File internalSourceFile = new File(getInternalDbFile(context).getPath());

            try {
                // createNewFile makes sure the target exists. It returns false and leaves the file
                // unchanged when the file is already there.
                internalSourceFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            /* Get internal and external channels */
            // The source is opened before the target, so a missing source throws before the
            // internal file is truncated.
            try (FileInputStream dataS = new FileInputStream(dataDbFile);
                 FileOutputStream outS = new FileOutputStream(internalSourceFile)) {
                FileChannel dataC = dataS.getChannel();
                FileChannel outC = outS.getChannel();

                //Connect the 2 channels to complete transfer
                outC.transferFrom(dataC, 0, dataC.size());
                dataC.close();
                outC.close();

                finalSuccess = true;
            } catch (Exception e) {
                // Any failure, such as a missing source, returns false. Try-with-resources has
                // already closed whichever streams were opened.
                return finalSuccess;
            }

        }

        return finalSuccess;
    }

    private static String getColumnSeparator(Context context) {
        // Spreadsheet type 0 gives a comma. Every other value gives a tab.
        if (SettingsHelper.getSpreadsheetType(context) == 0) {
            return ",";
        } else {
            return "\t";
        }
    }

}
