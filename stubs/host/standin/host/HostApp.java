// Host harness (not app code): stands in for what Android does around the app's Application. Before
// CloudWindowApp.onCreate it starts the stand-in server (afresh for each test), writes the app's own
// test-environment settings (CacheManager developFlag/httpAddr/loginAddr) pointing at it on
// 127.0.0.1 and hands bindService the MsgMonitorService binder; after it, it creates and starts the
// service as Android does for startService; the start's --user (standin.user) is saved as the
// login in between. Tests use it with @Config(application = HostApp.class).
package standin.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.service.MsgMonitorService;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

public class HostApp extends CloudWindowApp {
	private ServiceController<MsgMonitorService> service;

	@Override
	public void onCreate() {
		Host.reset();
		StandInServer server = Host.server();
		getSharedPreferences(CacheManager.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("developFlag", true)
				.putString("httpAddr", "127.0.0.1:" + server.httpPort())
				.putString("loginAddr", "127.0.0.1:" + server.loginPort()).commit();
		// a phone with its shared storage mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		Constant.LAN_SEARCH_ADDR = "127.0.0.1";
		Constant.LAN_SEARCH_PORT = server.device().searchPort();
		// add device (AddDeviceUtil/SSDPUtil): the stand-in device's AP and smart-config ports; the multicast
		// rounds carry data in their addresses, so they go to 127.x.y.z (loopback) instead of 234.x.y.z
		Constant.DEVICE_AP_ADDR = Constant.BROADCAST_ADDR = Constant.SSDP_ADDR = "127.0.0.1";
		Constant.DEVICE_AP_PORT = server.device().apPort();
		Constant.SMART_CONFIG_PORT = server.device().smartConfigPort();
		Constant.SMART_MULTICAST_PREFIX = "127.";
		// Android creates the service after onCreate returns; bindService gets the binder it will return
		Intent intent = new Intent(this, MsgMonitorService.class);
		service = Robolectric.buildService(MsgMonitorService.class, intent);
		IBinder binder = ReflectionHelpers.getField(service.get(), "mBinder");
		ShadowApplication app = shadowOf(this);
		app.setComponentNameAndServiceForBindService(new ComponentName(this, MsgMonitorService.class), binder);
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			// the process's own handler, which CrashHandler hands crashes to: print, as the JVM does
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
				System.err.print("Exception in thread \"" + t.getName() + "\" ");
				e.printStackTrace();
			});
		}
		super.onCreate();
		// the start's --user: a login saved on an earlier run, there before the service's first reconnect
		String user = System.getProperty("standin.user");
		if (user != null) {
			String[] u = user.split(":", 2);
			Global.instance().addOrUpdateUser(u[0], Util.md5(u[1], 32), null);
			// that phone has passed the first-use guide: the splash opens Main
			CacheManager.addCache(new String[]{"firstUse"}, new Boolean[]{false});
			System.out.println("saved login: " + u[0]);
		}
		Host.listen();
		service.create().startCommand(0, 1).bind();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Host.reset();
	}

	/** The running MsgMonitorService (created by onCreate). */
	public MsgMonitorService service() {
		return service.get();
	}
}
