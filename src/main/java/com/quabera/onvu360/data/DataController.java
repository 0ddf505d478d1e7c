/*
 * Keeps the app's camera groups, user cameras and demo cameras in memory as one process-wide
 * object, backed by a private SharedPreferences file where each list is stored as a Gson JSON
 * string. getInstance builds the object on the first call and runs loadData at once, so every
 * later method can rely on the three lists being set. addCamera, deleteGroup, updateCamera and the
 * other list mutators change memory only; nothing survives a restart until saveData runs, which
 * parseImportData does itself on success. Export and import move groups and camera details through
 * a JSON file, and the class also holds welcome-message lists and a few navigation flags for
 * callers.
 */
package com.quabera.onvu360.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quabera.onvu360.model.EvoCamera;
import com.quabera.onvu360.model.EvoCameraDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataController {
	private static DataController instance;
	/**
	 * Kept from the first getInstance call only; the Context passed on any later call is ignored.
	 */
	private Context ctx;
	/**
	 * User group names. The "Demo Cameras" pseudo-group is recognised by name in validateGroup,
	 * getGroups and getGroupCameras rather than looked up in this list.
	 */
	private List<String> groups;
	private List<EvoCamera> cameras;
	/**
	 * Every entry has its demo flag set by loadData or refreshDemoCameras; persisted under
	 * DEMO_CAMS, separately from user cameras.
	 */
	private List<EvoCamera> demoCameras;
	private SharedPreferences sharedPreferences;
	/**
	 * One editor shared by saveData and setVideoCapability, each of which commits its own puts.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * These flags and the ones below live in memory only and are not written to preferences.
	 */
	private boolean isFirstLaunch;
	private boolean alreadyShownWelcome;
	
	private ArrayList<Map<String, String>> firstInstallMessage;
	private ArrayList<Map<String, String>> openAppMessage;
	private ArrayList<Map<String, String>> returnToAppMessage;
	
	public final static String TAG = "DataController";
	
	private boolean cameFromBackground = false;
	private boolean cameFromCameraDetails = false;
	
	private DataController() {
		//Hide default constructor because of Singleton
	}
	
	public static DataController getInstance(Context ctx) {
		if (instance == null) {
			instance = new DataController();
			instance.ctx = ctx;
			instance.sharedPreferences = instance.ctx.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
			instance.editor = instance.sharedPreferences.edit();
			// Must come after sharedPreferences is assigned, because loadData reads every list
			// from it.
			instance.loadData();
		}
		return instance;
	}
	
	/**
	 * The index is the count of cameras already in the group, taken before the add, so the new
	 * camera goes last: a group holding 2 cameras gives index 2.
	 */
	public void addCamera(EvoCamera camera) {
		camera.getCamDetails().setGroupIndex(getGroupCameras(camera.getCamDetails().getGroup()).size());
		cameras.add(camera);
	}
	
	/**
	 * "Demo Cameras" matches in any letter case, but other names must match a stored group
	 * exactly, so "cameras" fails when only "Cameras" is stored.
	 */
	public boolean validateGroup(String group) {
		if(group.equalsIgnoreCase("Demo Cameras"))
			return true;
		return groups.contains(group);
	}

	public void addGroup(String group) {
		groups.add(group);
	}
	
	public void deleteCamera(EvoCamera camera) {
		cameras.remove(camera);
	}
	
	/**
	 * A camera moves to "Cameras" when either its own group name or its details' group matches
	 * ignoring case, and both fields are set so they agree afterwards; the list removal below is
	 * case-sensitive and drops only the first exact match.
	 */
	public void deleteGroup(String group) {
		for(EvoCamera cam : cameras) {
			if(cam.getGroupName().equalsIgnoreCase(group)) {
				cam.setGroupName("Cameras");
				cam.getCamDetails().setGroup("Cameras");
			} else if(cam.getCamDetails().getGroup().equalsIgnoreCase(group)) {
				cam.setGroupName("Cameras");
				cam.getCamDetails().setGroup("Cameras");
			}
		}
		groups.remove(group);
	}
	
	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	
	// exports quabera groups and cameras from memory to an oncam file on the mobile device
	public File exportData() {
		if(isExternalStorageWritable()) {
			List<EvoCameraDetails> details = new ArrayList<EvoCameraDetails>();
			for(EvoCamera cam : cameras) {
				details.add(cam.getCamDetails());
			}
			Gson gson = new Gson();
			String strCams = gson.toJson(details);
			String strGroups = gson.toJson(groups);
			
			// Both parts are already JSON, so they are spliced in as-is: groups ["Cameras"] with
			// no cameras gives {"GROUPS":["Cameras"], "CAMS":[]}.
			String exportData = String.format("{\"GROUPS\":%s, \"CAMS\":%s}", strGroups, strCams);
			try {
				File exports = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "exports");
				if(!exports.exists()) {
					exports.mkdirs();
				}
				File exportFile = new File(exports, "exportData.oncam");
				FileOutputStream fos = new FileOutputStream(exportFile);
		        // Encoded with the default charset, which matches the default-charset reader in
		        // parseImportData.
		        fos.write(exportData.getBytes(Charset.defaultCharset()));
		        fos.close();
				return exportFile;
			} catch (Exception e) {
				return null;
			}
		} else
			return null;
	}
	
	public List<EvoCamera> getDemoCameras() {
		return demoCameras;
	}

	/**
	 * With the demo group, a new list is returned with "Demo Cameras" last; without it, the live
	 * list itself is returned, so changes by the caller alter the controller's state.
	 */
	public List<String> getGroups(boolean withDemo) {
		if(withDemo) {
			List<String> newGroups = new ArrayList<String>();
			newGroups.addAll(groups);
			newGroups.add("Demo Cameras");
			return newGroups;
		}
		else
			return groups;
	}
	
	public EvoCamera getGroupCamera(String groupName, int idx) {
		return getGroupCameras(groupName).get(idx);
	}
	
	/**
	 * groupIndex counts into getGroups(true), so one past the last user group selects the demo
	 * cameras: with groups [Cameras, Home], index 2 is "Demo Cameras".
	 */
	public EvoCamera getGroupCamera(int groupIndex, int camIndex) {
		String group = getGroups(true).get(groupIndex);
		return getGroupCameras(group).get(camIndex);
	}
	
	/**
	 * The demo group matches ignoring case and yields only enabled demo cameras; any other name
	 * must equal the details' group exactly. Guava's toList returns an immutable snapshot, so
	 * later adds or deletes do not show in it.
	 */
	public List<EvoCamera> getGroupCameras(String group) {
		if(group.equalsIgnoreCase("Demo Cameras")) {
			return FluentIterable
	        .from(demoCameras)
	        .filter(Predicates.compose(Predicates.equalTo(new Boolean(true)), new DemoGroupFunction()))
	        .toList();
		} else
			return FluentIterable
	        .from(cameras)
	        .filter(Predicates.compose(Predicates.equalTo(group), new GroupFunction()))
	        .toList();
	}
	
	/**
	 * Maps a camera to its details' group for the equality predicate; a null camera yields null,
	 * which never equals the non-null group being searched.
	 */
	class GroupFunction implements Function<EvoCamera, String> {
		@Override
		public String apply(EvoCamera cam) {
			if(cam == null)
				return null;
			return cam.getCamDetails().getGroup();
		}
	}
	
	/**
	 * Maps a camera to its enabled flag, with a null camera giving false so it is filtered out.
	 */
	class DemoGroupFunction implements Function<EvoCamera, Boolean> {
		@Override
		public Boolean apply(EvoCamera cam) {
			if(cam == null)
				return new Boolean(false);
			return new Boolean(cam.getCamDetails().isEnabled());
		}
	}
	
	/**
	 * Rebuilds every list from preferences and discards whatever was in memory, which is how
	 * parseImportData rolls back. A missing or empty key gives the defaults: groups ["Cameras"],
	 * no cameras, no demo cameras. Malformed JSON is not caught here and reaches the caller.
	 */
	public void loadData() {
		Gson gson = new Gson();
		
		String groupsString = sharedPreferences.getString("GROUPS", "");
		if(groupsString.length() > 0) {
			// A stored "[]" parses to an empty list and stays empty; only a null result falls back
			// to ["Cameras"].
			groups = gson.fromJson(groupsString, new TypeToken<ArrayList<String>>(){}.getType());
			if(groups == null) {
				groups = new ArrayList<String>();
				groups.add("Cameras");
			}
		}
		else {
			groups = new ArrayList<String>();
			groups.add("Cameras");
		}
		
		String camsString = sharedPreferences.getString("CAMS", "");
		cameras = new ArrayList<EvoCamera>();
		if(camsString.length() > 0) {
			ArrayList<EvoCameraDetails> cameraDetails = gson.fromJson(camsString, new TypeToken<ArrayList<EvoCameraDetails>>(){}.getType());
			if(cameraDetails != null) {
				for(EvoCameraDetails cam : cameraDetails) {
					cameras.add(new EvoCamera(cam));
				}
			}
		}
		
		String demoString = sharedPreferences.getString("DEMO_CAMS", "");
		demoCameras = new ArrayList<EvoCamera>();
		if(demoString.length() > 0) {
			ArrayList<EvoCameraDetails> cameraDetails = gson.fromJson(demoString, new TypeToken<ArrayList<EvoCameraDetails>>(){}.getType());
			if(cameraDetails != null) {
				for(EvoCameraDetails cam : cameraDetails) {
					EvoCamera demoCam = new EvoCamera(cam);
					// The demo flag is set again on every load, since each camera is rebuilt from
					// its stored details alone.
					demoCam.setDemoCam(true);
					demoCameras.add(demoCam);
				}
			}
		}
	}
	
	/**
	 * Replaces all demo cameras from string maps; the list is cleared first and nothing is saved
	 * here. Every key except texturescale must be present, and the numeric ones must parse: a
	 * missing "HTTP" passes null to Integer.parseInt, which throws NumberFormatException and
	 * leaves only the cameras built so far.
	 */
	public void refreshDemoCameras(List<Map<String, String>> cams) {
		demoCameras.clear();
		for(Map<String, String> map : cams) {
			EvoCameraDetails camDetails = new EvoCameraDetails();
			camDetails.setGroup("Demo Cameras");
			camDetails.setAddress(map.get("ADDRESS"));
			// Only "1" means true, so "ENABLED":"0" keeps the camera out of getGroupCameras.
			camDetails.setEnabled(Integer.parseInt(map.get("ENABLED"))==1);
			camDetails.setHttpPort(Integer.parseInt(map.get("HTTP")));
			camDetails.setHttpsPort(Integer.parseInt(map.get("HTTPS")));
			camDetails.setCam180(Integer.parseInt(map.get("IS180"))==1);
			camDetails.setCam360(Integer.parseInt(map.get("IS360"))==1);
			camDetails.setCustomURL(map.get("CUSTOMURL"));
			camDetails.setMp4(map.get("mp4"));
			camDetails.setName(map.get("NAME"));
			camDetails.setPass(map.get("PASS"));
			camDetails.setSnapshot(map.get("SNAPSHOT"));
			camDetails.setUser(map.get("USER"));
			camDetails.setMountType(Integer.parseInt(map.get("MOUNTTYPE")));
			camDetails.setStreamType(Integer.parseInt(map.get("STREAMTYPE")));
			if(map.containsKey("texturescale"))
				camDetails.setTextureScale(Double.parseDouble(map.get("texturescale")));
			camDetails.setRtspPort(Integer.parseInt(map.get("RTSP")));
			camDetails.setSsl(Integer.parseInt(map.get("SSL"))==1);
			camDetails.setUseCustomURL(Integer.parseInt(map.get("USECUSTOMURL"))==1);
			EvoCamera cam = new EvoCamera(camDetails);
			cam.setDemoCam(true);
			demoCameras.add(cam);
		}
	}
	
	public boolean parseImportData(String path, boolean merge) {
		Log.d("", path);
		File openFile = new File(Uri.parse(path).getPath());
		InputStream instream;
		StringBuffer bufStr = new StringBuffer();
		
		try {
			instream = new FileInputStream(openFile);
			
			if(instream != null) 
			{
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);

				String line = null;
				// Read every line of the file into the line-variable, on line at the time
				do 
				{
					// readLine drops line terminators, so lines are joined with nothing between
					// them.
					line = buffreader.readLine();
					if(line == null)
						break;
					else 
						bufStr.append(line);
					
				} while (line != null);
				buffreader.close();
			}
		} catch (IOException e) {
			return false;
		}
		
		try {
			if(bufStr != null && bufStr.length() > 0) 
			{
				Gson gson = new Gson();
				// With Object as the element type, Gson yields maps for JSON objects, strings for
				// strings and Double for every number, which is why the getters below accept
				// Double.
				Map<String, ArrayList<Object>> importData = gson.fromJson(bufStr.toString(), new TypeToken<Map<String, ArrayList<Object>>>(){}.getType());
				// A missing GROUPS gives null, so the group loop throws NullPointerException and
				// the outer catch rolls back; a missing CAMS is tolerated by the check below.
				ArrayList<Object> groupList = importData.get("GROUPS");
				ArrayList<Object> camList = importData.get("CAMS");
				
				if(merge) 
				{
					for(Object group : groupList) 
					{
						// A non-string group throws ClassCastException, which rolls back the whole
						// import.
						if(!groups.contains((String)group))
							groups.add((String)group);
					}
				} 
				else 
				{
					// Emptied before any camera is parsed; if a later step throws, loadData
					// restores both lists from preferences.
					groups = null;
					groups = new ArrayList<String>();
					
					for(Object group : groupList) 
					{
						groups.add((String)group);
					}
					
					cameras = null;
					cameras = new ArrayList<EvoCamera>();
				}
				
				if(camList != null) 
				{
					for(Object cam : camList) 
					{
						try {
							// Upper-case keys come from older exports, camel-case keys from serialized camera details
							boolean upperCaseKeys = true;
							// An entry with no address under either spelling is skipped.
							if(((Map)cam).get("ADDRESS") == null) 
							{
								if(((Map)cam).get("address") != null) 
									upperCaseKeys = false;
								else
									continue;
							}
							
							EvoCameraDetails camDetails = new EvoCameraDetails();
							if(upperCaseKeys) 
							{
								if(((Map)cam).get("GROUP") != null) 
								{
									String group = ((String)((Map)cam).get("GROUP"));
									// Imported cameras are never placed in the demo group; that
									// name is mapped to "Cameras".
									if(group.equalsIgnoreCase("Demo Cameras"))
										camDetails.setGroup("Cameras");
									else
										camDetails.setGroup(group);
								}
								else
									camDetails.setGroup("Cameras");
								
								if(((Map)cam).get("ADDRESS") != null)
									camDetails.setAddress(((Map)cam).get("ADDRESS").toString());
								
								// ENABLED goes through getIntValue, so "1", 1 or 1.0 enables,
								// while a JSON boolean throws ClassCastException and aborts the
								// whole import.
								if(((Map)cam).get("ENABLED") != null)
									camDetails.setEnabled(getIntValue(((Map)cam).get("ENABLED")) == 1);
								
								if(((Map)cam).get("HTTP") != null)
									camDetails.setHttpPort(getIntValue(((Map)cam).get("HTTP")));
								
								if(((Map)cam).get("HTTPS") != null)
									camDetails.setHttpsPort(getIntValue(((Map)cam).get("HTTPS")));
								
								if(((Map)cam).get("IS180") != null)
									camDetails.setCam180(getBoolValue(((Map)cam).get("IS180")));
								
								if(((Map)cam).get("IS360") != null)
									camDetails.setCam360(getBoolValue(((Map)cam).get("IS360")));
								
								if(((Map)cam).get("CUSTOMURL") != null)
									camDetails.setCustomURL(((Map)cam).get("CUSTOMURL").toString());
								
								if(((Map)cam).get("mp4") != null)
									camDetails.setMp4(((Map)cam).get("mp4").toString());
								
								if(((Map)cam).get("NAME") != null)
									camDetails.setName(((Map)cam).get("NAME").toString());
								
								if(((Map)cam).get("PASS") != null)
									camDetails.setPass(((Map)cam).get("PASS").toString());
								
								if(((Map)cam).get("SNAPSHOT") != null)
									camDetails.setSnapshot(((Map)cam).get("SNAPSHOT").toString());
								
								if(((Map)cam).get("USER") != null)
									camDetails.setUser(((Map)cam).get("USER").toString());
								
								if(((Map)cam).get("MOUNTTYPE") != null)
									camDetails.setMountType(getIntValue(((Map)cam).get("MOUNTTYPE")));
								
								if(((Map)cam).get("STREAMTYPE") != null)
									camDetails.setStreamType(getIntValue(((Map)cam).get("STREAMTYPE")));
								
								if(((Map)cam).containsKey("texturescale") && ((Map)cam).get("texturescale") != null)
									camDetails.setTextureScale(getDoubleValue(((Map)cam).get("texturescale")));
								
								if(((Map)cam).get("RTSP") != null)
									camDetails.setRtspPort(getIntValue(((Map)cam).get("RTSP")));
								
								if(((Map)cam).get("SSL") != null)
									camDetails.setSsl(getBoolValue(((Map)cam).get("SSL")));
								
								if(((Map)cam).get("USECUSTOMURL") != null)
									camDetails.setUseCustomURL(getBoolValue(((Map)cam).get("USECUSTOMURL")));
							} 
							else 
							{
								if(((Map)cam).get("group") != null) 
								{
									String group = ((String)((Map)cam).get("group"));
									if(group.equalsIgnoreCase("Demo Cameras"))
										camDetails.setGroup("Cameras");
									else
										camDetails.setGroup(group);
								}
								else
									camDetails.setGroup("Cameras");
								
								if(((Map)cam).get("address") != null)
									camDetails.setAddress(((Map)cam).get("address").toString());
								
								if(((Map)cam).get("enabled") != null)
									camDetails.setEnabled(getBoolValue(((Map)cam).get("enabled")));
								
								if(((Map)cam).get("httpPort") != null)
									camDetails.setHttpPort(getIntValue(((Map)cam).get("httpPort")));
								
								if(((Map)cam).get("httpsPort") != null)
									camDetails.setHttpsPort(getIntValue(((Map)cam).get("httpsPort")));
								
								if(((Map)cam).get("cam180") != null)
									camDetails.setCam180(getBoolValue(((Map)cam).get("cam180")));
								
								if(((Map)cam).get("cam360") != null)
									camDetails.setCam360(getBoolValue(((Map)cam).get("cam360")));
									
								if(((Map)cam).get("customURL") != null)
									camDetails.setCustomURL(((Map)cam).get("customURL").toString());
								
								if(((Map)cam).get("mp4") != null)
									camDetails.setMp4(((Map)cam).get("mp4").toString());
								
								if(((Map)cam).get("name") != null)
									camDetails.setName(((Map)cam).get("name").toString());
								
								if(((Map)cam).get("pass") != null)
									camDetails.setPass(((Map)cam).get("pass").toString());
								
								if(((Map)cam).get("snapshot") != null)
									camDetails.setSnapshot(((Map)cam).get("snapshot").toString());
								
								if(((Map)cam).get("user") != null)
									camDetails.setUser(((Map)cam).get("user").toString());
								
								if(((Map)cam).get("mountType") != null)
									camDetails.setMountType(getIntValue(((Map)cam).get("mountType")));
								
								if(((Map)cam).get("streamType") != null)
									camDetails.setStreamType(getIntValue(((Map)cam).get("streamType")));
								
								if(((Map)cam).containsKey("textureScale") && ((Map)cam).get("textureScale") != null)
									camDetails.setTextureScale(getDoubleValue(((Map)cam).get("textureScale")));
								
								if(((Map)cam).get("rtspPort") != null)
									camDetails.setRtspPort(getIntValue(((Map)cam).get("rtspPort")));
								
								if(((Map)cam).get("ssl") != null)
									camDetails.setSsl(getBoolValue(((Map)cam).get("ssl")));
								
								if(((Map)cam).get("useCustomURL") != null)
									camDetails.setUseCustomURL(getBoolValue(((Map)cam).get("useCustomURL")));
							}
							
							EvoCamera camera = new EvoCamera(camDetails);
							cameras.add(camera);
						} catch(NumberFormatException e) {
							continue;
						}
					}
				}
			}
		}catch(Exception ex) {
			Log.e("", ex.getLocalizedMessage(), ex);
			// Nothing of a failed import is kept: the lists are read back as last saved.
			loadData();
			return false;
		}
		// Also rewrites the demo cameras, since saveData always writes all three lists.
		saveData();
		return true;
	}
	
	/**
	 * "1", 1 and 1.0 give true and other numbers false; anything else is cast to Boolean, and a
	 * string such as "true" throws NumberFormatException.
	 */
	private boolean getBoolValue(Object obj) {
		if(obj instanceof String) {
			return Integer.parseInt((String)obj) == 1;
		} else if(obj instanceof Double) {
			return ((Double)obj).intValue() == 1;
		} else if(obj instanceof Integer) {
			return ((Integer)obj) == 1;
		}
		return (Boolean)obj;
	}
	
	/**
	 * Doubles are truncated, so 8080.0 gives 8080 and 1.9 gives 1; a type other than String,
	 * Double or Integer throws ClassCastException.
	 */
	private int getIntValue(Object obj) {
		if(obj instanceof String) {
			return Integer.parseInt((String)obj);
		} else if(obj instanceof Double) {
			return ((Double)obj).intValue();
		}
		return (Integer)obj;
	}
	
	/**
	 * Integers are widened; Gson numbers arrive as Double and take the final cast.
	 */
	private double getDoubleValue(Object obj) {
		if(obj instanceof String) {
			return Double.parseDouble((String)obj);
		} else if(obj instanceof Integer) {
			return 1.0*(Integer)obj;
		}
		return (Double)obj;
	}

	/**
	 * An absent key sets its field to null and replaces any earlier list.
	 */
	public void parseWelcomeMessages(Map<String, ArrayList<Map<String, String>>> msgs) {
		firstInstallMessage = msgs.get("firstInstallMessage");
		openAppMessage = msgs.get("openAppMessage");
		returnToAppMessage = msgs.get("returnToAppMessage");
	}
	
	/**
	 * Writes all three lists from memory in one synchronous commit, so changes made by the list
	 * mutators persist only once this runs.
	 */
	public void saveData() {
		List<EvoCameraDetails> camDetails = new ArrayList<EvoCameraDetails>();
		for(EvoCamera cam : cameras) {
			camDetails.add(cam.getCamDetails());
		}
		
		List<EvoCameraDetails> demoDetails = new ArrayList<EvoCameraDetails>();
		for(EvoCamera cam : demoCameras) {
			demoDetails.add(cam.getCamDetails());
		}
		
		Gson gson = new Gson();
		String strCams = gson.toJson(camDetails);
		String demoCams = gson.toJson(demoDetails);
		String strGroups = gson.toJson(groups);
		
		editor.putString("CAMS", strCams);
		editor.putString("DEMO_CAMS", demoCams);
		editor.putString("GROUPS", strGroups);
		editor.commit();
	}

	/**
	 * The index is counted before the old camera is removed, so an update within the same group
	 * skips a number: with A(0), B(1), C(2), updating B gives A(0), C(2), B'(3). The new camera is
	 * appended at the end.
	 */
	public void updateCamera(EvoCamera oldCam, EvoCamera newCam) {
		newCam.getCamDetails().setGroupIndex(getGroupCameras(newCam.getCamDetails().getGroup()).size());
		deleteCamera(oldCam);
		cameras.add(newCam);
	}

	public ArrayList<Map<String, String>> getFirstInstallMessage() {
		return firstInstallMessage;
	}

	public ArrayList<Map<String, String>> getReturnToAppMessage() {
		return returnToAppMessage;
	}

	public ArrayList<Map<String, String>> getOpenAppMessage() {
		return openAppMessage;
	}

	public boolean isFirstLaunch() {
		return isFirstLaunch;
	}

	public void setFirstLaunch(boolean isFirstLaunch) {
		this.isFirstLaunch = isFirstLaunch;
	}

	public boolean isAlreadyShownWelcome() {
		return alreadyShownWelcome;
	}

	public void setAlreadyShownWelcome(boolean alreadyShownWelcome) {
		this.alreadyShownWelcome = alreadyShownWelcome;
	}

	public boolean isCameFromBackground() {
		return cameFromBackground;
	}

	public void setCameFromBackground(boolean cameFromBackground) {
		this.cameFromBackground = cameFromBackground;
	}
	
	public boolean isCameFromCameraDetails() {
		return cameFromCameraDetails;
	}

	public void setCameFromCameraDetails(boolean cameFromCameraDetails) {
		this.cameFromCameraDetails = cameFromCameraDetails;
	}
	
	/**
	 * Stored in the same preferences file and committed at once; a key equal to CAMS, DEMO_CAMS or
	 * GROUPS would replace that stored list with a boolean.
	 */
	public void setVideoCapability(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}
}
