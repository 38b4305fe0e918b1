/*
 * Stand-in for the activity side of Cordova (CordovaInterface, which CordovaActivity implements);
 * CordovaActivity itself needs an AppCompat theme that is not here. It gives Cordova the app
 * context, a thread pool and the app's permission state; there is no activity to start others from.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class CordovaInterfaceStandIn implements CordovaInterface {
	private final Context context;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	public CordovaInterfaceStandIn(Context context) {
		this.context = context;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		throw new UnsupportedOperationException("no activity");
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
	}

	@Override
	public AppCompatActivity getActivity() {
		return null;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
		requestPermissions(plugin, requestCode, new String[] {permission});
	}

	@Override
	public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
		throw new UnsupportedOperationException("no activity");
	}

	@Override
	public boolean hasPermission(String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
