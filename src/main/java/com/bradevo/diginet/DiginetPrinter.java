/*
 * Bridges JavaScript plugin calls to native work, with execute choosing the path by action name.
 * readFile and readDirectory run synchronously on files under external storage and answer at once.
 * getSign, zReport and xReport instead start and bind an external service, and the answer comes
 * later from the connection callback. Both file paths go through resolveInStorage, which turns the
 * requested path into a canonical path and rejects anything outside the storage root.
 */
package com.bradevo.diginet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import gr.ralmeto.nanotax.INanoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DiginetPrinter extends CordovaPlugin {

    private static final String LOG_TAG = "DiginetPrinter";

    @Override
    public void pluginInitialize() {

    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            if (action.equals("readFile")) {
                // The second argument is optional: a JSON null passes null, and readFile then uses
                // its default encoding.
                String result = readFile(args.getString(0), args.isNull(1) ? null : args.getString(1));

                if (result == null) {
                    callbackContext.error("Data input error");

                    return true;
                } else if (result.startsWith("ERR; ")) {
                    callbackContext.error(result);

                    return true;
                }

                callbackContext.success(result);
            } else if (action.equals("readDirectory")) {
                // readDirectory gives null both for a path outside storage and for a directory
                // with no plain files, so both cases report "No Files".
                String result = readDirectory(args.getString(0));

                if (result == null) {
                    callbackContext.error("No Files");

                    return true;
                }

                callbackContext.success(result);
            } else if (!action.equals("getSign") && !action.equals("zReport") && !action.equals("xReport")) {
                return false;
            } else {
                Context context = webView.getContext();

                Intent intent = new Intent();

                // The action, args and callbackContext are captured here and used once the service
                // connects, after execute has already returned.
                ServiceConnection sConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder iBinder) {
                        INanoService service = INanoService.Stub.asInterface(iBinder);

                        try {
                            if (action.equals("getSign")) {
                                // A missing argument throws JSONException, which the catch below
                                // reports through the callback.
                                String result = service.getSign(args.getString(0), args.getString(1));

                                if (result == null) {
                                    callbackContext.error("Data input error");

                                    return;
                                } else if (result.startsWith("ERR;")) {
                                    callbackContext.error(result);

                                    return;
                                }

                                callbackContext.success(result);
                            } else if (action.equals("zReport")) {
                                String result = service.zReport();

                                if (result == null) {
                                    callbackContext.error("z Report error");

                                    return;
                                } else if (result.startsWith("ERR;")) {
                                    callbackContext.error(result);

                                    return;
                                }

                                callbackContext.success(result);
                            } else if (action.equals("xReport")) {
                                // xReport's result is not read, so the success call carries no
                                // message.
                                service.xReport();

                                callbackContext.success();
                            }
                        } catch (RemoteException | JSONException e) {
                            callbackContext.error(e.getMessage());
                        } finally {
                            // One answer per call: the binding ends here, so no reconnect repeats the action.
                            context.unbindService(this);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {}
                };

                intent.setPackage("gr.ralmeto.nanotax");
                intent.setAction("gr.ralmeto.nanotax.NanoService");

                // Starting the service keeps it running apart from the binding; from Android O
                // onward the foreground variant is used because background starts are restricted
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                // Binding delivers the binder to onServiceConnected, which sends the answer, so
                // execute returns true before the service replies.
                context.bindService(intent, sConnection, Context.BIND_IMPORTANT);
            }
        } catch (Exception e) {
            // Any failure while dispatching, such as a missing JSON argument, is sent back as an
            // error carrying the exception's message.
            callbackContext.error(e.getMessage());
        }

        return true;
    }

    /**
     * Reads the whole file line by line and ends every line with '\n', so "a\r\nb" comes back as
     * "a\nb\n".
     */
    private String readFile(String path, String input_encoding) {
        String encoding;

        if (input_encoding == null) {
            encoding = "ISO-8859-7";
        } else {
            encoding = input_encoding;
        }

        StringBuilder text = new StringBuilder();
        // Try-with-resources closes the reader and the stream on both success and failure.
        try (FileInputStream in = new FileInputStream(resolveInStorage(path));
             BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding))) {
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // I/O failures, including a rejected path, come back as an "ERR; " string that execute
            // reports as an error; only other throwables give null.
            return "ERR; " + e.getMessage();
        } catch (Throwable e) {
            return null;
        }

        return text.toString();
    }

    /**
     * Joins path straight onto the root as text, so it must start with a separator: "/docs/a.txt"
     * gives root + "/docs/a.txt". Canonical form resolves ".." and symbolic links, so "/../x" ends
     * up outside the root and throws.
     */
    private static File resolveInStorage(String path) throws IOException {
        File base = Environment.getExternalStorageDirectory().getCanonicalFile();
        File target = new File(Environment.getExternalStorageDirectory() + path).getCanonicalFile();
        String basePath = base.getPath();
        String targetPath = target.getPath();

        // Comparing with a trailing separator stops a sibling such as "/sdx" from passing for root
        // "/sd"; the root itself passes through the equality test.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid path");
        }

        return target;
    }

    private String readDirectory(String path) {
        File file;
        try {
            file = resolveInStorage(path);
        } catch (IOException e) {
            return null;
        }
        // listFiles gives null when the target is not a directory or cannot be read.
        File[] listFile = file.listFiles();

        if (listFile == null || listFile.length <= 0) return null;

        JSONArray files = new JSONArray();
        for (File value : listFile) {
            // Only plain file names are kept; subdirectories are skipped, so a folder holding only
            // subdirectories ends as null below.
            if (value.isDirectory()) continue;

            files.put(value.getName());
        }

        if (files.length() <= 0) return null;

        // The result is JSON array text such as ["a.txt","b.txt"].
        return files.toString();
    }
}
