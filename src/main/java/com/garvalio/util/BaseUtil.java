/*
 * Static helpers for an Android Cordova app, covering logging under one tag, reflective field and
 * method access, lenient parsing of numbers, booleans and strings, JSON reads, stream copying,
 * calendar helpers, and queries on services, tasks, permissions and notifications. Plain objects
 * become JSON through translateJSON, which reads fields through getFieldValue, and JSON becomes
 * objects through translatePOJO, which writes fields through setFieldValue. JavaScript calls are
 * built by callJS, which writes each argument through appendJsonString(Print, Object); that method
 * picks a form by runtime type and falls back to translateJSON for other objects. The only shared
 * mutable state is the lazily cached defaultCharset. Most helpers catch exceptions and return
 * null, a default, or an empty value instead of throwing.
 */
package com.garvalio.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class BaseUtil implements IConstant{

	public static final String UTF8 = "UTF-8";
	// MinBufferSize is 1024 and DefBufferSize is 1024 << 5 = 32768. The InputStream copy clamps
	// its buffer size between these two values.
	public static final int MinBufferSize = 1024, DefBufferSize = MinBufferSize << 5;

	// Every logging helper below writes under this single tag.
	static final String TAG = "AnyTimeNote";

	public static final int MillisSecond = 1000;
	public static final int MillisMinute = 60 * MillisSecond;
	public static final int MillisHour = 60 * MillisMinute;
	public static final int MillisDay = 24 * MillisHour;
	// The 7L, 30L and 365L literals make these products long. 30 days is 2,592,000,000 ms, which
	// is above Integer.MAX_VALUE (2,147,483,647), so int arithmetic would wrap. A month here is
	// always 30 days and a year always 365 days.
	public static final long MillisWeek = 7L * MillisDay;
	public static final long MillisMonth = 30L * MillisDay;
	public static final long MillisYears = 365L * MillisDay;

	// Stays null until the first getDefaultCharset call. The check is unsynchronized, so two first
	// callers may each assign an equal UTF-8 Charset.
	static Charset defaultCharset;

	public static Charset getDefaultCharset() {
		if (defaultCharset == null)
			defaultCharset = Charset.forName(UTF8);
		return defaultCharset;
	}

	/**
	 * builds an intent for cls, carrying the caller's class name
	 */
	public static Intent initialIntent(Context c, Class cls){
		Intent intent = new Intent(c,cls);
		// The extra's key is the string form of the constant Name.name, and its value is the
		// calling context's class name. The started component can read it to learn which class
		// built the intent.
		intent.putExtra(Name.name.toString(), c.getClass().getName());		
		return intent; 
	}
	
	// When on is true, a start is issued only if isServiceRunning reports the class absent. When
	// on is false, stopService is called without a check. The start or stop result only reaches
	// the debug log, and true is returned in every case, including after a caught exception.
	public static boolean triggerService(Context c, Class cls, boolean on){
		Object ret;
		try{
			if(on){					
				// ret holds a marker string here only so the debug line shows why no start
				// happened.
				if (isServiceRunning(c, cls)){
					ret = "isServiceRunning";
                }
				else{
					ret = c.startService(initialIntent(c, cls));
				}
			}
			else
				ret = c.stopService(initialIntent(c, cls));
			
			debug("triggerService(%s)ret[%s]", on, ret);
		}catch(Exception e){
			error(e,"triggerService error");
		}
		return true;
	}
	
	
	public static boolean isServiceRunning(Context c, Class cls){
		return isServiceRunning(c, cls.getName());
	}
	
	public static boolean isServiceRunning(Context c, String cls) {
        // getRunningServices is given Integer.MAX_VALUE so the list is not cut short. Class names
        // are compared exactly, and the scan time is logged in milliseconds.
        ActivityManager myManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        boolean ret = false; 
        
        long useTime = System.currentTimeMillis();
        
        for (ActivityManager.RunningServiceInfo service : runningService) {
        	// The try is per entry, so an entry that throws is skipped and the scan goes on with
        	// the next one.
        	try{
	            if (service.service.getClassName().equals(cls)) {
	                ret = true;
	                break;
	            }
        	}catch(Exception e){
        	}
        }
        
        useTime = System.currentTimeMillis() - useTime;
        
        debug("Alarm:isServiceRunning(%s,%s)=%s,use[%d]ms.",
        		c.getClass().getName(), cls, ret, useTime);
        
        return ret;
	}
	
	/**
	 * true when the activity is the top or base activity of a running task
	 */
	public static boolean isActivityRunning(Context c, Class<? extends Activity> activity){
		// A task matches when either its top or its base activity has exactly the fully qualified
		// class name. Null tasks and null component names are skipped.
		List<ActivityManager.RunningTaskInfo> alltasks = 
				((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
							.getRunningTasks(Integer.MAX_VALUE);
		String acn = activity.getName(); 
		for(ActivityManager.RunningTaskInfo task : alltasks){
			if(task == null)
				continue;
			if(task.topActivity != null && acn.equals(task.topActivity.getClassName()))
				return true;
			else if(task.baseActivity != null && acn.equals(task.baseActivity.getClassName()))
				return true;
		}
		return false;
	}
	
	// cls is compared exactly against each running process name, not against a class name. The
	// first matching process info is returned, or null when none matches. The log shows only
	// whether a match was found.
	public static ActivityManager.RunningAppProcessInfo getRunningApp(Context c, String cls) {
        ActivityManager myManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningService = myManager.getRunningAppProcesses();
        
        ActivityManager.RunningAppProcessInfo ret = null; 
		
		long useTime = System.currentTimeMillis();
		
        for (ActivityManager.RunningAppProcessInfo service : runningService) {
        	if(service == null){
        		continue;
        	}
        	try{
	        	if(service.processName == null){
	        		continue;
	        	}
	        	if (service.processName.equals(cls)) {
	                ret = service;
	                break;
	            }
        	}catch(Exception e){
        	}
        }
        
        useTime = System.currentTimeMillis() - useTime;
        
        debug("getRunningApp(%s,%s)=%s,use[%d]ms.",
        		c.getClass().getName(), cls, ret == null?false:true, useTime);
        
        return ret;
	}
	
    public static void error(Throwable e){
    	error(e, null);
    }
    
    // The message is the formatted text followed by ",Exception:" and the throwable's toString,
    // and either part may be missing. error(e) passes a null format, so only the exception part is
    // logged. Any failure while logging is swallowed.
    public static void error(Throwable e,String fmt,Object...a){
    	try{
	    	StringBuilder s = new StringBuilder();
	    	if(fmt!=null)
	    		s.append(fmt(fmt, a));
	    	if(e!=null)
	    		s.append(",Exception:").append(e);
	    	Log.e(TAG,s.toString());
    	}catch(Throwable ee){
    	}
    }
    
    public static void error(String fmt,Object...a){
    	// fmt returns the text unchanged when no arguments are given, so a literal '%' is safe in
    	// calls that pass no arguments.
    	Log.e(TAG,fmt(fmt, a));
    }
    
    public static void debug(String fmt,Object...a){
    	Log.d(TAG,fmt(fmt, a));
    }
    
    public static void info(String fmt,Object...a){
    	Log.i(TAG,fmt(fmt, a));
    }
    
    public static void warn(String fmt,Object...a){
    	Log.w(TAG,fmt(fmt, a));
    }
  
    public static void put(JSONObject o,Enum n,Object v){
    	try{
    		// JSONObject.put throws JSONException, for example for a NaN double. That exception is
    		// logged here and never reaches the caller. The key comes from toString(), while has()
    		// below uses name(); the two agree unless the enum overrides toString.
    		o.put(n.toString(), v);
    	}catch(Exception e){
    		error(e);
    	}
    }
    
    public static void put(JSONObject o,String n,Object v){
    	try{
    		o.put(n, v);
    	}catch(Exception e){
    		error(e);
    	}
    }
    
    /**
     * true when the enum's name equals b, ignoring case
     */
    public static boolean is(Enum a,String b){
    	return a != null && b != null && a.name().equalsIgnoreCase(b);
    }
    
    /**
     * {@link JSONObject#opt(String)}
     */
    public static Object get(JSONObject o,CharSequence n){
    	if(o == null || n == null)
    		return null;
    	return o.opt(n.toString());
    }
    
    /**
     * {@link JSONArray#opt(int)}
     */
    public static Object get(JSONArray array,int index){
    	if(array == null)
    		return null;
    	return array.opt(index);
    }
    
    public static JSONObject getJSONObject(JSONObject o,CharSequence n){
    	if(o == null || n == null)
    		return null;
    	return o.optJSONObject(n.toString());
    }
    
    public static boolean has(JSONObject o,Enum n){
    	return o != null && n != null && o.has(n.name());
    }
    
    public static <T extends Enum<T>> T get(Class<T> type, String v){
    	return get(type, v, null);
    }
    
    // The parameter d doubles as the result. Enum.valueOf throws on null or an unknown name, so d
    // comes back unchanged in those cases. Matching is case-sensitive: with a constant RED, the
    // name "red" returns d.
    public static <T extends Enum<T>> T get(Class<T> t, String v, T d){
		try{
			d = Enum.valueOf(t, v);
		}catch(Exception e){}
		return d;
    }
    
    public static interface IFunc{} 
    
    public static interface CopyProgress{
    	/**
    	 * total is the available() value read once before copying, not necessarily the full size.
    	 * value is the byte count so far, cast to int.
    	 */
    	void setProgress(int total, int value);
    }
	
	public static String key(String s){
		// Lower-casing uses the device's default locale, so results depend on it; under a Turkish
		// locale, "I" becomes dotless "ı". A null input gives "".
		return s == null ? "" : s.toLowerCase(Locale.getDefault());
	}
	
	// Each element goes through StringBuilder.append, so null elements appear as "null". A null or
	// empty array gives "".
	public static String append(Object...a){
		if(a == null || a.length<=0)
			return "";
		StringBuilder b = new StringBuilder();
		for(Object i:a){
			b.append(i);
		}
		return b.toString();
	}
	
	/**
	 * Null means Object.Null, while null means real Java null
	 */
	public static final Object Null = new Object();
	
	/**
	 * String.format, returning fmt unchanged when there are no arguments or formatting fails
	 */
    public static String fmt(String fmt,Object...a){
    	// Catching Throwable covers IllegalFormatException. For example, fmt("%d", "x") returns
    	// "%d" unchanged instead of throwing.
    	try{
	    	if(fmt==null)
	    		return null;
	    	if(a==null || a.length<=0)
	    		return fmt;
	    	else
	    		return String.format(fmt, a);
    	}catch(Throwable e){}
    	return fmt; 
    }
    
	public static Field[] getFields(Class<?> cls,String...names){
		// Names with no matching field are dropped. The result keeps the order of the names that
		// were found.
		List<Field> list=new ArrayList<Field>();
		for(String name:names){
			Field f=getField(cls,name);
			if(f!=null)
				list.add(f);
		}
		return list.toArray(new Field[list.size()]);
	}
	
	/**
	 * find a field from one class by field.getName(),return null if find nothing
	 * @param cls , the class has the field
	 * @param name , name of field
	 * @return return null if find nothing
	 */
	public static Field getField(Class<?> cls,String name){
		// Lookup order: a public field, including an inherited public one, via getField; then any
		// field declared on cls; then declared fields of each superclass up to Object. The first
		// match wins, and null means no class in the chain declares the name.
		Field field=null;
		try{
			field=cls.getField(name);
		}
		catch(Exception e){
			//not a public field, look for a declared one
			try {
				//1. reflection first on this class,
				field=cls.getDeclaredField(name);
			}
			catch (Exception e1) {
				//if nothing found on this class,then reflection from superclass like Object
				Class superclass = cls.getSuperclass();
				while(field==null && superclass!=null){
					try{
						field=superclass.getDeclaredField(name);
					}
					catch(Exception e2){}
					superclass=superclass.getSuperclass();
				}
			}
		}
		return field;
	}
	
	/**
	 * get a field value from a calss by its fieldName
	 * <p>
	 * 	return null if nothing or it's not a field of this class,or,if the field type canNot cast to Class<T>
	 * </p>
	 * @param type type of T to cast,if type is null,null is returned
	 * @param clazz which class want to get it's field
	 * @param fieldName fieldName
	 */
	public static <T> T getStaticFieldValue(Class<T> type,Class clazz,String fieldName){
		Field field=getField(clazz, fieldName);//got field over return null, first we need to get a field from a class
		// The instance is null, so only static fields yield a value. For an instance field,
		// Field.get(null) throws NullPointerException, which getFieldValue(Field, Object) prints
		// before returning null.
		return field!=null?getFieldValue(type, field, (Object) null):null;
	}
	
	/**
	 * get the fieldName field value from instance obj<p>
	 * 	return null if nothing or it's not a field of this obj,or,if the field type canNot cast to Class<T>
	 * </p>
	 * @param type type of T to cast,if type is null,null is returned
	 * @param obj which instance want to get it's field
	 * @param fieldName fieldName
	 */
	public static <T> T getFieldValue(Class<T> type,Object obj,String fieldName){
		// obj must be non-null, and the lookup uses its runtime class rather than a declared type.
		Class clazz=obj.getClass();//so we need obj->class
		Field field=getField(clazz, fieldName);//got field over return null, first we need to get a field from a class
		return field==null?null:getFieldValue(type, field, obj);//see getFieldValue
	}
	/**
	 * read the field value without a cast
	 */
	public static Object getFieldValue(Field field,Object obj){
		Object value=null;
		// acc starts as true so the finally block leaves the flag alone if isAccessible itself
		// throws. The previous flag is restored afterwards. Failures are printed and give null, so
		// a null result cannot tell a failed read from a field holding null.
		boolean acc=true;//all accessible
		try{
			acc=field.isAccessible();//store the last accessible value
			if(!acc)
				field.setAccessible(true);//set it accessible
			value=field.get(obj);//return value
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(!acc)//seriously,we must recover the last value
				field.setAccessible(false);
		}
		return value;
	}
	/**
	 * get the field value
	 * @param type type of T to cast,if type is null,null is returned
	 * @param field a field in obj
	 * @param obj an instance
	 */
	public static <T> T getFieldValue(Class<T> type,Field field,Object obj){
		Object value=getFieldValue(field, obj);
		if(type==null || value==null){//nothing to cast
			return null;
		}
		// Field.get returns primitives boxed, so int.class.isInstance(Integer.valueOf(5)) is
		// false. For primitive types the value is kept only when the boxed class that
		// BaseType.getType reports for the type accepts it. Any other mismatch gives null.
		if(!type.isInstance(value)){//is not instance of type
			if(!type.isPrimitive()){//type not primitive type like Object like String etc
				return null;//nothing we can do
			}
			BaseType.EType eType = BaseType.getType(type);//may be we can turn this object into a object type
			if(eType!=null){
				Class c = eType.type;
				if(c==null || !c.isInstance(value))//you know, we can't help u
					value=null;
			}
			else
				value=null;//we turn failed
		}
		return (T)value;
	}
	/**
	 * get the instance obj's field with fieldName field's ready to set value into it
	 * @param object obj to be set
	 * @param fieldName fieldName
	 * @param value value we try to set into 
	 */
	public static void setFieldValue(Object object,String fieldName,Object value){
		// Unlike the getters, a missing field throws NullPointerException with a message here.
		// Failures of the set itself, such as a value of the wrong type, are printed and swallowed
		// by the three-argument overload.
		Class clazz=object.getClass();//so we need obj->class
		Field field = getField(clazz, fieldName);
		if(field==null){
			throw new NullPointerException(fmt("field[%s] not found in [%s]\n", fieldName,object.getClass()));
		}
		setFieldValue(field,object,value);
	}
	
	/**
	 * get the static class's field(fieldName) ready to set value into it
	 * @param clazz class holding the static field
	 * @param fieldName fieldName
	 * @param value value we try to set into 
	 */
	public static void setFieldValue(Class clazz,String fieldName,Object value){
		Field field = getField(clazz, fieldName);
		if(field==null){
			throw new NullPointerException(fmt("field[%s] not found in [%s]\n", fieldName,clazz));
		}
		// The null instance means only static fields can be set through this overload.
		setFieldValue(field,(Object) null,value);
	}
	/**
	 * set field,value into obj
	 * @param field field which in obj
	 * @param obj an instance
	 * @param value to be set. obj.field = value
	 */
	public static void setFieldValue(Field field,Object obj,Object value){
		// Uses the same pattern as getFieldValue: make the field accessible for one set, then
		// restore the earlier flag in finally.
		boolean acc=true;
		try{
			acc=field.isAccessible();
			if(!acc)
				field.setAccessible(true);
			field.set(obj, value);//set the value into the field
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(!acc)
				field.setAccessible(false);
		}
	}
	
	public static <T> List<T> translatePOJO(Class<T> cls, JSONArray jsonArray) throws InstantiationException, IllegalAccessException{
		// jsonArray must be non-null. Entries that are not JSONObjects, and objects that convert
		// to null, are logged and skipped. The result can therefore be shorter than the input and
		// does not keep its indices.
		int l = jsonArray.length();
		List<T> list = new ArrayList();
		for(int i=0;i<l;i++){
			Object v = jsonArray.opt(i);
			if(!(v instanceof JSONObject)){
				error("restorePOJO(array),index[%d]not a JSON[%s]", i, v==null?null:v.getClass());
				continue;
			}
			T t = translatePOJO(cls, (JSONObject)v);
			if(t == null){
				error("restorePOJO(array),index[%d]null", i);
			}
			else{
				list.add(t);
			}
		}
		return list;
	}
	
	public static <T> T translatePOJO(Class<T> cls, JSONObject json) throws InstantiationException, IllegalAccessException{
		
		// cls needs an accessible no-argument constructor, and failures there propagate as the
		// declared exceptions. Only fields declared on the class itself are filled, not inherited
		// ones. Static fields are included, since getDeclaredFields returns them.
		T ins = cls.newInstance();
		
		Field[] fields = ins.getClass().getDeclaredFields();
		
		String name = null;
		Class type = null;
		Object value = null;
		
		for(Field field:fields){
			try{
				name = field.getName();
				type = field.getType();
				// opt gives null for an absent key. Neither branch then runs, realvalue stays
				// Null, and the field keeps its default with a "not found" log.
				value = json.opt(name);
				Object realvalue = Null;
				//NOTE:change single number if possible
				if(value instanceof Number){
					// Numbers are narrowed to the boxed class that BaseType.getPrimitiveClass
					// reports for the field type. For example, 3.9 into an int field gives 3, and
					// 300 into a byte field gives 44 (300 - 256). A numeric value for a String or
					// boolean field matches no branch and is logged instead.
					Number num = (Number)value;
					if(BaseType.getPrimitiveClass(type) == Byte.class)
						realvalue = num.byteValue();
					else if(BaseType.getPrimitiveClass(type) == Short.class)
						realvalue = num.shortValue();
					else if(BaseType.getPrimitiveClass(type) == Integer.class)
						realvalue = num.intValue();
					else if(BaseType.getPrimitiveClass(type) == Long.class)
						realvalue = num.longValue();
					else if(BaseType.getPrimitiveClass(type) == Float.class)
						realvalue = num.floatValue();
					else if(BaseType.getPrimitiveClass(type) == Double.class)
						realvalue = num.doubleValue();
				}
				//NOTE:change single String if possible
				else if(value instanceof CharSequence){
					// Strings are parsed for numeric fields; a bad number throws
					// NumberFormatException, which is caught below, logged, and leaves the field
					// unchanged. An empty string for a char field leaves realvalue as Null. JSON
					// booleans and nested objects are neither Number nor CharSequence, so they
					// never reach a field.
					String string = value.toString();
					if(BaseType.getPrimitiveClass(type) == Byte.class)
						realvalue = Byte.parseByte(string);
					else if(BaseType.getPrimitiveClass(type) == Short.class)
						realvalue = Short.parseShort(string);
					else if(BaseType.getPrimitiveClass(type) == Integer.class)
						realvalue = Integer.parseInt(string);
					else if(BaseType.getPrimitiveClass(type) == Long.class)
						realvalue = Long.parseLong(string);
					else if(BaseType.getPrimitiveClass(type) == Float.class)
						realvalue = Float.parseFloat(string);
					else if(BaseType.getPrimitiveClass(type) == Double.class)
						realvalue = Double.parseDouble(string);
					else if(type == String.class)
						realvalue = string;
					else if(BaseType.getPrimitiveClass(type) == Character.class){
						if(string.length() > 0)
							realvalue = string.charAt(0);
					}
				}
				if(realvalue != Null)
					setFieldValue(field, ins, realvalue);
				else
					error("translatePOJO,class[%s]field[%s]type[%s]value[%s]not found",
							cls, name, type, value);
			}catch(Exception e){
				error("translatePOJO,class[%s]field[%s]type[%s]value[%s]error[%s]",
						cls, name, type, value, e);
			}
		}
		
		return ins;
	}
	
	public static JSONArray translateJSONArray(List pojos){
		return translateJSONArray(pojos.toArray());
	}
	
	// A null input gives null, and an empty input gives an empty array. Null pojos and pojos that
	// translate to null are skipped.
	public static JSONArray translateJSONArray(Object...pojos){
		if(pojos == null)
			return null;
		JSONArray array = new JSONArray();
		if(pojos.length<=0)
			return array;
		try{
			int i=0;
			for(Object pojo:pojos){
				if(pojo == null)
					continue;
				JSONObject json = translateJSON(pojo);
				if(json == null)
					continue;
				// i counts only appended objects, so skipped entries leave no gaps. A
				// JSONException from put ends the loop but keeps the entries already added.
				array.put(i++, json);
			}
		}catch(JSONException e){
			error("translateJSONArray error[%s]", e);
		}
		return array;
	}
	
	public static JSONObject translateJSON(Object pojo){
		try{
			// A JSONObject is returned as the same instance. A null pojo fails at getClass; that
			// failure is logged, and null is returned.
			if(pojo instanceof JSONObject){
				return (JSONObject)pojo;
			}
			Class pojoClass = pojo.getClass();
			return translateJSON(new JSONObject(), pojoClass, pojo);
		}catch(Exception e){
			error("translateJSON(%s),error[%s]", pojo==null?null:pojo.getClass(), e);
		}
		return null;
	}
	
	static JSONObject translateJSON(JSONObject json, Class pojoClass, Object pojo) throws Exception{
		
		// Recursing into the superclass first writes inherited fields before declared ones, so a
		// subclass field with the same name overwrites the earlier entry. The recursion stops at
		// Object or at a class that BaseType.isPrimitiveType accepts.
		if(pojoClass != Object.class
				&& !BaseType.isPrimitiveType(pojoClass))
			translateJSON(json, pojoClass.getSuperclass(), pojo);
		
		Field[] fields = pojoClass.getDeclaredFields();
		
		for(Field field:fields){
			try{
				String name = field.getName();
				Class type = field.getType();
				Object value = getFieldValue(field, pojo);
				// Only CharSequence values, and fields whose declared type
				// BaseType.isPrimitiveType accepts, are written; lists and nested objects are left
				// out. putOpt skips null values. Static fields are included because
				// getDeclaredFields returns them.
				if(value instanceof CharSequence)
					json.putOpt(name, value);
				else if(BaseType.isPrimitiveType(type))
					json.putOpt(name, value);
			}catch(Exception e){
				error("translateJSON[%s]error[%s]", pojoClass, e);
			}
		}
		
		return json;
	}
	
	

	
	public static boolean isEmpty(Object obj){
		// Strings, collections, maps and arrays are empty by their content; any other non-null
		// object is never empty. A whitespace-only string also counts as empty.
		boolean ret = true;
		if(obj == null)
			ret = true;
		else if(obj instanceof CharSequence){
			ret = isEmpty((CharSequence)obj);
		}
		else if(obj instanceof Collection){
			ret = isEmpty((Collection)obj);
		}
		else if(obj instanceof Map){
			ret = isEmpty((Map)obj);
		}
		else if(obj.getClass().isArray()){
			ret = Array.getLength(obj) <= 0; 
		}
		else{
			ret = false;
		}
		return ret;
	}
	
	/**
	 * return true when collection is empty,null or size() <=0
	 */
	public static boolean isEmpty(Collection c){
		return c==null || c.size()<=0;
	}
	
	/**
	 * return true when m is empty,null or size() <=0
	 */
	public static boolean isEmpty(Map m){
		return m==null || m.size()<=0;
	}
	
	/**
	 * return true when s is empty,null or length() <=0
	 */
	public static boolean isEmpty(CharSequence s){
		// The text is trimmed before its length is checked, so "  " counts as empty as well.
		return s==null || s.toString().trim().length()<=0;
	}
	
	public static boolean isOneOfEmpty(CharSequence...inputs){
		// The result is true as soon as one input is null or blank. A null or empty argument list
		// gives false.
		boolean ret = false;
		for(int i=0,l=inputs==null?0:inputs.length;i<l;i++){
			if(inputs[i]==null
			|| inputs[i].toString().trim().length()<=0){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	// A null array gives the text "null", and a non-array gives its toString. del goes through
	// StringBuilder.append, so a null del appears as "null". For example, join(new int[]{1,2},
	// "-") gives "1-2".
	public static String join(Object array, Object del){
		if(array == null)
			return "null";
		if(!array.getClass().isArray())
			return array.toString();
		StringBuilder b = new StringBuilder();
		for(int i=0,l=Array.getLength(array);i<l;i++){
			if(i>0){
				b.append(del);
			}
			b.append(Array.get(array,i));
		}
		return b.toString();
	}
	
    public static double parseDouble(Object number,double defaultValue){
    	// Numbers convert directly, and anything else is parsed from its trimmed toString. For
    	// example, parseDouble(" 2.5 ", 0) gives 2.5, and parseDouble("abc", 7) gives 7.
    	double ret = defaultValue;
    	try{
    		if(number instanceof Number)
    			ret = ((Number)number).doubleValue();
    		else if(number != null)
    			ret = Double.parseDouble(number.toString().trim());
    	}
    	catch(Throwable e){}
    	return ret;
    }
    
    public static long parseLong(Object enumber,long defaultValue){
    	// The Number path truncates, so 2.9 gives 2, but the string "2.9" fails Long.parseLong and
    	// gives the default.
    	long ret = defaultValue;
    	try{
    		if(enumber instanceof Number)
    			ret = ((Number)enumber).longValue();
    		else if(enumber != null)
    			ret = Long.parseLong(enumber.toString().trim());
    	}
    	catch(Throwable e){}
    	return ret;
    }
    
    public static int parseInt(Object enumber, int defaultValue){
    	// Numbers narrow via intValue, which wraps: 4294967297L gives 1. Strings must be exact
    	// integers after trimming, otherwise the default comes back.
    	int ret = defaultValue;
    	try{
    		if(enumber instanceof Number)
    			ret = ((Number)enumber).intValue();
    		else if(enumber != null)
    			ret = Integer.parseInt(enumber.toString().trim());
    	}
    	catch(Throwable e){}
    	return ret;
    }
    
    public static boolean parseBoolean(Object value, boolean defaultValue){
    	boolean ret = defaultValue;
    	try{
    		if(value != null){
    			String st = value.toString();
    			// Only "true", "yes", "false" and "no" are recognized, in any case. The text is
    			// not trimmed, so " yes" or "1" leaves the default.
    			if(equalsIgnoreCaseOneOf(st, "TRUE","YES")){
    				ret = true;
    			}
    			else if(equalsIgnoreCaseOneOf(st, "FALSE","NO")){
    				ret = false;
    			}
    		}
    	}
    	catch(Throwable e){}
    	return ret;
    }
    
    public static String[] parseStrings(String s, String delim){
    	return parseStrings(s, delim, true);
    }
    
    public static String[] parseStrings(String s, String delim, boolean oneCharOnly){
    	ArrayList<String> array = parseStringList(s, delim, oneCharOnly);
    	// A null input string gives null rather than an empty array.
    	return array == null ? null : array.toArray(new String[array.size()]); 
    }
    
    
    public static ArrayList<String> parseStringList(String s, String delim, boolean oneCharOnly){    	
    	if(s == null)
    		return null;
    	ArrayList<String> al = new ArrayList<String>();
    	// A null delimiter yields a one-element list holding the whole string. A null string gives
    	// null.
    	if(delim == null){
    		al.add(s);
    		return al;
    	}
    	int delimLength = delim.length();
    	//single-character delimiters go through StringTokenizer
    	if(oneCharOnly || delimLength <=1){
    		// StringTokenizer treats each character of delim as a separator and merges runs of
    		// them, so "a,,b" with "," gives [a, b]. Blank tokens are replaced by "", but other
    		// tokens are not trimmed.
    		StringTokenizer st = new StringTokenizer(s,delim);
    		while(st.hasMoreTokens()){
    			String token = st.nextToken();
    			if(isEmpty(token))
    				token = "";
	            al.add(token);
	    	}
    		return al;
    	}
    	// On this path the whole delim string splits, and empty pieces between delimiters are
    	// kept. For example, "a::::b" with "::" gives [a, "", b], and "::a" gives ["", a]. A
    	// trailing delimiter leaves i equal to l, so "a::" gives only [a].
    	int i=0,l=s.length(),j=-1;
    	for(;i<l;i=j+delimLength){
    		j=s.indexOf(delim,i);
    		if(j<0){
    			if(i<l){
    				String token = s.substring(i);
    				if(isEmpty(token))
    					token = "";
    				al.add(token);
    			}
    			break;
    		}
			String token = s.substring(i,j);
			if(isEmpty(token))
				token = "";
			al.add(token);
    	}
    	return al;
    }
			
	public static String parseString(String split, List list){
		// A null or empty list gives "".
		return list == null || list.size()<=0 ? "" : parseString(split, list.toArray());
	}
	
	public static <T> String parseString(String split, T...array){
		if(array == null)
			return "";
		// A null separator counts as "", and null elements appear as "null". The separator is
		// added only once the builder is non-empty, so parseString(",", "", "a") gives "a".
		StringBuilder sb = new StringBuilder();
		for(T s : array){
			if(sb.length()>0){
				sb.append(split==null?"":split);
			}
			sb.append(s);
		}
		return sb.toString();
	}
    

    public static boolean equals(Object one, Object another){
    	// Reference equality comes first, so two nulls are equal. A single null is never equal to
    	// a non-null value.
    	return one==another?true
    			:one==null||another==null?false
    			:one.equals(another);
    }

	public static boolean equalsIgnoreCase(String one , String another){
		return one==another?true
				:one==null||another==null?false
				:one.equalsIgnoreCase(another)
				;
	}
	
	public static boolean isOneOfNull(Object...alls){
		// A null or empty argument list gives false.
		if(alls==null||alls.length<=0){
			return false;
		}
		for(int i=0;i<alls.length;i++){
			if(alls[i]==null)
				return true;
		}
		return false;
	}
	
	public static boolean equalsIgnoreCaseOneOf(String one, String...anothers){
		return indexOfIgnoreCase(one, anothers)>=0;
	}
	
	public static int indexOfIgnoreCase(String one, String[] anothers){
		if(anothers==null||anothers.length<=0){
			return -1;
		}
		for(int i=0;i<anothers.length;i++){
			// The reference test also matches null against null, so indexOfIgnoreCase(null, {"a",
			// null}) gives 1.
			if(one==anothers[i]
			|| anothers[i]!=null
			&& one != null
			&& one.equalsIgnoreCase(anothers[i]))
				return i;
		}
		return -1;
	}
    
	/**
	 * 
	 * @param c
	 * 	if c is null just ignore it.
	 * @return
	 * 	the Throwable thrown by {@link Closeable#close()}, or null
	 */
	public static Throwable close(final Closeable c){
		// Any Throwable from close is returned rather than thrown. A null argument gives null.
		Throwable ret = null;
		if(c != null)
			try{
				c.close();
			}catch(Throwable e1){
				ret = e1;
			}
		return ret;
	}
    
	/**
	 * @param closeables Closeable arrays,like close(c1,c2,c3)
	 * 		may be null , any sub item may be null
	 * @return
	 * 		the last Throwable thrown by {@link Closeable#close()}, or null
	 */
	public static Throwable close(final Closeable ... closeables ){
		// A failing close does not stop the loop, so every later element is still closed. Only the
		// last Throwable is kept.
		Throwable ret = null;
		if(closeables != null)
		for(int i=0,l=closeables.length;i<l;i++){
			try{
				if(closeables[i]!=null){
					closeables[i].close();
				}
			}catch(Throwable e1){
				ret = e1;
			}
		}
		return ret;
	}
	
	public static long copyFile(File f1, File f2){
		long r = 0;
		FileInputStream fi = null;
		try{
	        fi = new FileInputStream(f1);
	        FileOutputStream fo = new FileOutputStream(f2);
	        // The delegate is called with closing enabled, so on the normal path it closes both
	        // files.
	        r = copyFile(fi, fo);
	        //NOTE:migrate last modify time
	        long t = f1.lastModified();
	        // The modification time is copied only after a successful copy. Every error is
	        // swallowed, the source is closed, and the return value is then 0.
	        f2.setLastModified(t);
		}catch(Throwable e){
			close(fi);
		}
        return r;
	}

	public static long copyFile(InputStream fi, OutputStream fo) throws IOException{
		return copyFile(fi, fo, true);
	}
	
	public static long copyFile(InputStream fi, OutputStream fo, boolean autoNeedClose) throws IOException{
		return copyFile(fi, fo, null, autoNeedClose);
	}
	
	public static long copyFile(InputStream fi, OutputStream fo, CopyProgress progress, boolean autoNeedClose) throws IOException{
		try{
			long r = 0;
			// available() is only an estimate. When it is at most 0 the buffer is 32768; otherwise
			// it is clamped to [1024, 32768]. For example, 500 gives 1024, 4096 gives 4096, and
			// 100000 gives 32768.
			int len = fi.available();
			int sz;
			if(len<=0)
				sz=DefBufferSize;
			else{
				sz = Math.max(len, MinBufferSize);
				sz = Math.min(sz, DefBufferSize);
			}
	        byte[] bfs = new byte[sz];
	        while(true){
	        	// The loop ends when read returns 0 or -1. The progress callback runs after each
	        	// chunk, and its exceptions are ignored.
	        	int x = fi.read(bfs);
	            if(x>0){
	            	fo.write(bfs, 0, x);
	            	r +=x;
	            }
	            else 
	            	break;
	            if(progress!=null)
	            	try{
	            		progress.setProgress(len, (int)r);
	            	}catch(Exception e){}
	        }
	        return r;
		}finally{
			// With autoNeedClose false, the caller keeps ownership of both streams and must close
			// them itself.
			if(autoNeedClose){
				fi.close();
				fo.close();
			}
		}
	}
	
	public static long copyFile(Reader fi, Writer fo) throws Exception{
		return copyFile(fi, fo, true);
	}	

	
	// The count returned is in chars, not bytes.
	public static long copyFile(Reader fi, Writer fo, boolean autoNeedClose) throws Exception{
		long r = 0;
		// This is a fixed buffer of 262144 chars. The streams are closed in finally, on a failure
		// as well as on success.
		char[] bfs = new char[1024 * 256];
		try{
        while(true){
        	int x = fi.read(bfs);
            if(x>0){
            	fo.write(bfs, 0, x);
            	r +=x;
            }
            else 
            	break;
        }
		}finally{
		if(autoNeedClose){
			fi.close();
			fo.close();
		}
		}
        return r;
	}
	
	public static String testEmptyText(String txt){
		// A null input, or the text "null" in any case, becomes "". For example, "NULL" gives "".
		return txt!=null&&!txt.equalsIgnoreCase("null")?txt:"";
    }
	
	public static String getResourceString(String resourceKey, Context activity){
		return getResourceString(resourceKey, null, activity);
	}

	public static String getResourceString(String resourceKey, String localizationKey, Context activity){
		Class stringClass=null;
		try{
			if(stringClass==null){
				// The string id is read reflectively from the static field named resourceKey in
				// the package's R$string class. localizationKey, when present, is passed as the
				// single format argument to getString.
				stringClass=Class.forName(activity.getPackageName()+".R$string");
			}
			Field field=stringClass.getDeclaredField(resourceKey);
			Integer id=(Integer)field.get(null);
			return (localizationKey == null) ? 
					activity.getResources().getString(id) : activity.getResources().getString(id,localizationKey);
		}
		catch(Exception e){
			// This call resolves to error(String, Object...), so the exception message serves as
			// the format and the exception only as an argument. Any failure gives "".
			error(e.getMessage(), e);
		}
		return "";
	}
	
	public static String getString(JSONArray json, int name){
		return json==null?null:json.optString(name);
	}
	
	public static String getString(JSONArray json, int name, String def){
		return json==null?def:json.optString(name, def);
	}
	
	public static String getString(JSONObject json, CharSequence name){
		String s = null;
		try{
			// A null json gives null, and a missing key gives "" from optString. A null name
			// throws inside the try and gives null.
			s = json==null?null:json.optString(name.toString());
		}catch(Exception e){}
		return s;
	}
	
	public static JSONArray getJSONArray(JSONArray json, int index){
		JSONArray array = null;
		try{
			array = json==null?null:json.optJSONArray(index);
		}catch(Exception e){}
		return array;
	}
	
	public static JSONArray getJSONArray(JSONObject json, CharSequence name){
		JSONArray array = null;
		try{
			array = json==null?null:json.optJSONArray(name.toString());
		}catch(Exception e){}
		return array;
	}
	
	public static int getInt(JSONArray array, int index, int defaultValue){
		// The array form relies on JSONArray.optInt coercion. The other getters go through
		// parseInt, parseDouble and the like, which narrow Numbers and parse strings exactly.
		return array==null?defaultValue:array.optInt(index, defaultValue);
	}
	
	public static int getInt(JSONObject json, CharSequence name, int defaultInt){
		return parseInt(get(json, name), defaultInt);
	}
	
	public static double getDouble(JSONArray array, int index, double defaultValue){
		return parseDouble(get(array, index), defaultValue);
	}
	
	public static double getDouble(JSONObject json, CharSequence name, double defaultValue){
		return parseDouble(get(json, name), defaultValue);
	}
	
	public static int[] getIntArray(JSONArray array, int index){
		return _toIntArray(get(array, index));
	}
	
	public static int[] getIntArray(JSONObject json, CharSequence name){
		return _toIntArray(get(json, name));
	}
	public static long getLong(JSONArray array, int index, long defaultInt){
		return parseLong(get(array, index), defaultInt);
	}
	
	public static long getLong(JSONObject json, CharSequence name, long defaultInt){
		return parseLong(get(json, name), defaultInt);
	}

	public static boolean getBoolean(JSONArray json, int name, boolean defaultValue){
		return parseBoolean(get(json, name), defaultValue);
	}
	
	public static boolean getBoolean(JSONObject json, CharSequence name, boolean defaultValue){
		return parseBoolean(get(json, name), defaultValue);
	}
	
	/**
	 * converts an int[], any array, a JSON array string or a JSONArray to int[]<br>
	 * otype == null return new int[0]<br>
	 */
	public static int[] _toIntArray(Object otype){
		// A null input gives an empty array, and an int[] is returned as the same instance.
		// Elements of other arrays go through parseInt with -1 as the default, so {1, "x", 3.7}
		// gives {1, -1, 3}.
		if(otype == null)
			return new int[0];
		if(otype instanceof int[])
			return (int[])otype;
		if(otype.getClass().isArray()){
			int length = Array.getLength(otype);
			int[] array = new int[length];
			for(int i=0;i<length;i++){
				array[i] = parseInt(Array.get(otype, i), -1);
			}
			return array;
		}
		if(otype instanceof String){
			try{
				// A string is read as JSON array text. If parsing fails, it stays a String and
				// falls through to the empty result.
				otype = new JSONArray(otype.toString());
			}catch(Exception e){}
		}
		if(otype instanceof JSONArray){
			JSONArray json = (JSONArray)otype;
			int length = json.length();
			int[] array = new int[length];
			for(int i=0;i<length;i++){
				array[i] = parseInt(json.opt(i), -1);
			}
			return array;
		}
		// Any other type gives an empty array.
		return new int[0];
	}
	
	public static <T> T[] array(final T... ts){
		return ts;
	}
	
	public static <T> T[] array(final T[] ts, int pos){
		// Arrays.copyOfRange throws when pos is beyond the length, and returns an empty array when
		// pos equals it.
		return ts==null ? null
				: Arrays.copyOfRange(ts, pos, ts.length);
	}

	public static <T> T[] array(final T[] ts, int pos1, int pos2){
		// An end index past the length is padded with nulls: {a, b} from 1 to 4 gives {b, null,
		// null}.
		return ts==null ? null
				: Arrays.copyOfRange(ts, pos1, pos2);
	}

	public static JSONArray asJSONArray(final int ... ts){
		JSONArray json = new JSONArray();
		for(int i : ts)
			json.put(i);
		return json;
	}
	
	public static List<Integer> asList(final int ... ts){
		ArrayList<Integer> array = new ArrayList<Integer>(ts.length);
		for(int i : ts)
			array.add(i);
		return array;
	}

	public static <T> List<T> asList(final T ... ts){
		// Returns a new mutable ArrayList, unlike the fixed-size view that Arrays.asList gives. A
		// null array throws at ts.length.
		ArrayList<T> array = new ArrayList<T>(ts.length);
		for(T i : ts)
			array.add(i);
		return array;
	}
	
	public static String getDateTimeString(Calendar c){
		// The pattern is two-digit year, month, day, 24-hour time, then milliseconds, as in
		// yy-MM-dd HH:mm:ss.SSS. It uses the calendar's own time zone.
		return String.format("%1$ty-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", c);				
	}
	
	public static String getDateTimeString(long millis){
		return getDateTimeString(getCalendar(millis));				
	}
	
	public static String getDateTimeString(){
		return getDateTimeString(getCalendar());				
	}
	
	public static Calendar getCalendar(){
		return getCalendar(System.currentTimeMillis());
	}
	
	public static Calendar getCalendar(long millis){
		// Calendar.getInstance uses the default time zone and locale.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}
	
	public static Calendar getCalendarTime(int hour, int minute, int second){
		return getCalendarTime(null, hour, minute, second, 0);
	}
	
	public static Calendar getCalendarTime(Calendar c, int hour, int minute, int second){
		return getCalendarTime(c, hour, minute, second, 0);
	}

	public static Calendar getCalendarTime(Calendar c, int hour, int minute){
		return getCalendarTime(c, hour, minute, 0, 0);
	}
	
	public static Calendar getCalendarTime(Calendar c, int hour, int minute, int second, int millisecond){
		// A null calendar means now. A negative argument leaves that field unchanged. Calendar is
		// lenient by default, so hour 25 rolls into the next day. The three-int form passes
		// millisecond 0, which clears the milliseconds.
		if(c == null){
			c = Calendar.getInstance();
		}
		if(hour>=0)
			c.set(Calendar.HOUR_OF_DAY, hour);		
		if(minute>=0)
			c.set(Calendar.MINUTE, minute);
		if(second>=0)
			c.set(Calendar.SECOND, second);
		if(millisecond>=0)
			c.set(Calendar.MILLISECOND, millisecond);
		return c;				
	}
	
	public static Bitmap recycle(Bitmap bitmap) {
		try{
			if(bitmap!=null)
					bitmap.recycle();
		}catch(Exception e){}
		// The result is always null, so a caller can write bmp = recycle(bmp) to drop its
		// reference in the same step.
		return null;
	}

	/**
	 * calls the javascript function method with args as JSON parameters
	 */
	public static void callJS(CordovaActivity activity, String method, Object ... args){
		// Builds "javascript:try{method(args)}catch(e){console.error(e.message,e);}" and hands it
		// to loadUrl. method is inserted as written. The arguments are comma-separated JSON with
		// no brackets, so when Print.filter leaves them unchanged, callJS(a, "f", 1, "x") runs
		// f(1,"x").
		Print print = new Print()
			.append("javascript:try{", method, "(");
		String js = appendJsonParam(print, args)
			.append(")}catch(e){console.error(e.message,e);}")
			.toString()
			;
		activity.loadUrl(js);	
	}

	public static boolean isPrimitive(Class type) {
		// Covers true primitives and their boxed classes, including Boolean and Character. String
		// is not included.
		return type.isPrimitive() 
				|| isJavaLangPrimitive(type);
	}

	public static boolean isJavaLangPrimitive(Class type) {
		return type == Boolean.class
				|| type == Byte.class
				|| type == Character.class
				|| type == Short.class
				|| type == Integer.class
				|| type == Long.class
				|| type == Float.class
				|| type == Double.class
				;
	}
	
	final static Print appendJsonArrayString(Print sb, Object arrays){
		sb.append("[");
		// Array.get boxes each element of a primitive array. Each element is then written by
		// toJsonString(Object) with its own new Print, not with sb.
		for(int i=0,l=Array.getLength(arrays);i<l;i++){
			if(i>0){
				sb.append(",");
			}
			Object s = Array.get(arrays, i);
			sb.append(toJsonString(s));
		}
		sb.append("]");
		return sb;
	}

	public static String toJsonString(Object ...jsonobject){
		// This varargs form wraps its arguments in brackets. A call with one argument resolves to
		// toJsonString(Object) instead, which adds no brackets.
		return appendJsonArray(new Print(), jsonobject).toString();
	}
	
	public static Print appendJsonArray(Print sb,Object ...jsonobject){
		sb.append("[");
		appendJsonParam(sb, jsonobject);
		sb.append("]");
		return sb;
	}
	
	public static Print appendJsonParam(Print sb, Object ...jsonobject) {
		// Writes the values separated by commas, with no brackets. A null array writes nothing.
		for(int i=0,l=jsonobject==null?0:jsonobject.length;i<l;i++){
			if(i>0)
				sb.append(",");
			appendJsonString(sb, jsonobject[i]);
		}
		return sb;
	}
	
	public static String toJsonString(Object jsonobject){
		return appendJsonString(new Print(), jsonobject).toString();
	}

	public static String checkJsonString(String s){
		if((s==null) || (s.length()==0)){
            return "";
        }
        int length = s.length();
        Print sb = new Print();
        char c;
        for(int i=0;i<length;i++){
            c=s.charAt(i);
            switch(c){
            	case '"':
            	case '\\':
            		// This appends a backslash followed by the character itself, so '"' becomes \"
            		// .
            		sb.append("\\",c);
            		break;
            	case '\b':
            		sb.append("\\b");
            		break;
            	case '\t':
            		sb.append("\\t");
            		break;
            	case '\n':
            		sb.append("\\n");
            		break;
            	case '\f':
            		sb.append("\\f");
            		break;
            	case '\r':
            		sb.append("\\r");
            		break;
            	default:
            		if((c<' ') 
	            	|| (c>=0x80 && c < 0xa0)
	            	|| (c>=0x2000 && c < 0x2100)){
	            		sb.format("\\u%04X", (int)c);
	            	}
	            	else{
	                    sb.append(c);
	            	}
            }
        }
        return sb.toString();
	}
	
	public static Print appendJsonString(Print sb, String jsonstring){
		// The text passes through sb.filter, then the escaping, and is then wrapped in double
		// quotes.
		sb.append("\"",checkJsonString(sb.filter(jsonstring)),"\"");
		return sb;
	}
	
	public static Print appendJsonString(Print sb, Collection jsonstring){
		// A null or empty collection reaches appendJsonArray as a null array and is written as [].
		return appendJsonArray(sb, jsonstring==null||jsonstring.size()<=0?null:jsonstring.toArray());
	}
	
	public static Print appendJsonString(Print sb, Map jsonstring){
		// Null entries and null keys are skipped. Keys are written as quoted toString, and i
		// counts only written pairs, so commas appear only between them.
		Set<Map.Entry> set = jsonstring.entrySet();
		int i=0;
		Object k;
		sb.append("{");
		for(Map.Entry e:set){
			if(e==null)
				continue;
			k=e.getKey();
			if(k==null)
				continue;
			appendJsonString(appendJsonString(sb.append(i>0?",":""), k.toString()).append(":"), e.getValue());
			i++;
		}
		sb.append("}");
		return sb;
	}
	
	public static Print appendJsonString(Print sb, Object jsonobject){
    	try{
	    	if(jsonobject==null){
	        	sb.append("null");
	            return sb;
	        }

    		// The filter runs before any type check. If it returns a different object, that object
    		// is serialized instead.
    		Object t = sb.filter(jsonobject);//always first build in filter
    		if(t!=jsonobject)
    			return appendJsonString(sb,t);
    		
	        if (jsonobject instanceof CharSequence || jsonobject instanceof Character){
	            // A Character is quoted like text, so 'a' becomes "a".
	            return appendJsonString(sb, sb.filter(jsonobject.toString()));
	        }

	        if (jsonobject instanceof Number){
	        	if (jsonobject instanceof Double){
	        		// JSON has no literal for NaN or infinity, so those values are written as the
	        		// string "N/A". For example, Double.NaN becomes "N/A".
	        		if(((Double)jsonobject).isInfinite() || ((Double)jsonobject).isNaN()){
	        			sb.append("\"N/A\"");
	        			return sb;
	        		}
	        	}
	            else if (jsonobject instanceof Float){
	        		if(((Float)jsonobject).isInfinite() || ((Float)jsonobject).isNaN()){
	        			sb.append("\"N/A\"");
	        			return sb;
	        		}
	        	}
	        	sb.append(jsonobject);
	            return sb;
	        }
	        
            Class c = jsonobject.getClass();
            
	        if(c.isArray()){
	        	// Primitive component types need the Array-based loop. Any reference component
	        	// type can be cast to Object[], as a String[] is.
	        	Class ct = jsonobject.getClass().getComponentType();
	        	if(ct.isPrimitive())
	        		return appendJsonArrayString(sb, jsonobject);
	        	else
	        		return appendJsonArray(sb, (Object[])jsonobject);
	        }
	        
	        // Boxed Boolean values reach here and are written unquoted as true or false.
	        if(isPrimitive(c)){
	        	sb.append(jsonobject.toString());
	        	return sb;
	        }
	        
	        if(jsonobject instanceof JSONObject
	        || jsonobject instanceof JSONArray){
	        	sb.append(jsonobject.toString());
	        	return sb;
	        }
	        if (jsonobject instanceof Collection){
	        	return appendJsonString(sb, (Collection)jsonobject);
	        }
	        if (jsonobject instanceof Map){
	        	return appendJsonString(sb, (Map)jsonobject);
	        }

	        if (jsonobject instanceof Date){
	        	return appendJsonString(sb, jsonobject.toString());
	        }

	        // getPackage() can be null for a class in the default package. The resulting exception
	        // is caught, and the value falls back to quoted toString.
	        String pkg = c.getPackage().getName();
	        
	        // Other java.* types are written as their raw toString, without quotes.
	        if(pkg.startsWith("java.")){
            	sb.append(jsonobject.toString());
            	return sb;
            }

	        // Any other object is written as the JSON of its fields from translateJSON.
	        JSONObject temp = translateJSON(jsonobject);
	        if(temp != null){
            	sb.append(temp.toString());
            	return sb;
            }

    	}catch(Exception e){
    		e.printStackTrace();
    	}
        
        // Reached when translateJSON returns null or an exception was caught. The value is then
        // written as a quoted, escaped string.
        return appendJsonString(sb, sb.filter(jsonobject.toString()));
	}
	
	public static Bitmap getScaledRotatedBitmap(int rotate, Bitmap bitmap, int destWidth, int destHeight, ExifHelper exif) {
		// Scales to exactly destWidth by destHeight with filtering. The aspect ratio holds only if
		// the caller's sizes keep it. A rotate of 0 skips rotation.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);

		if (rotate != 0) {
			return getRotatedBitmap(rotate, scaledBitmap, exif);
		} else {
			return scaledBitmap;
		}
	}

	public static Bitmap getRotatedBitmap(int rotate, Bitmap bitmap, ExifHelper exif) {
		Matrix matrix = new Matrix();
		try{
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			
			// A rotation of 180 uses setRotate without a pivot. Other angles pivot on the bitmap's
			// center.
			if (rotate == 180) {
				matrix.setRotate(rotate);
			} else {
				matrix.setRotate(rotate, bitmapWidth / 2f, bitmapHeight / 2f);
			}
			// bitmap is reassigned before resetOrientation runs. If exif is null, the rotated
			// bitmap is still returned. If createBitmap fails, the input bitmap comes back.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			exif.resetOrientation();
		}catch(Throwable e){}
		return bitmap;
	}
	

	public static String translatID(String uuid){
		return uuid;
	}
	
	public static Map getDeviceInfo(final Context context, String uuid){
		Map map = getDeviceInfo(context);
		if(!isEmpty(uuid))
			translatID(uuid);
		return map;
	}
	
	public static Map getDeviceInfo(final Context context){
		// Keys are "loc" for the BCP 47 locale tag, "cc" for the SIM country ISO, and "ncc" for
		// the network country ISO. If there is no TelephonyManager, the result is null even though
		// the locale was computed.
		Map map = new HashMap();
		try{
			String loc = getLocaleName();
			if(loc != null){
				map.put("loc", loc);
			}
			TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(phone == null){
				map = null;
			}
			else{
				// Each row pairs a TelephonyManager getter name with the key it fills. Values are
				// read reflectively through getter, and empty or failed reads are omitted.
				String ms[][] = new String[][]{
						{"getSimCountryIso","cc"},
						{"getNetworkCountryIso","ncc"},
				};
				for(int i=0;i<ms.length;i++){
					try{
						String k = ms[i][1];
						String v = getter(String.class, phone, ms[i][0]);
						if(!isEmpty(v))
							map.put(k, v);
					}catch(Exception e){
						error("getDeviceInfo [%s]error[%s]", ms[i][1], e);
					}
				}
			}
		}catch(Throwable e){
			error("getDeviceInfo error[%s]", e);
		}
		return map;
	}
	
	public static String toBcp47Language(final Locale locale) {
	    // Examples: a Locale with language "iw" and country "IL" gives "he-IL", "en" with "US"
	    // gives "en-US", and an empty language gives "und".
	    String language = locale.getLanguage();
	    String region  = locale.getCountry();
	    String variant = locale.getVariant();

	    // special case for Norwegian Nynorsk since "NY" cannot be a variant
	    // as per BCP 47
	    if (language.equals("no") && region.equals("NO") && variant.equals("NY")) {
	        language = "nn";
	        region = "NO";
	        variant = "";
	    }

	    // The language must be 2 to 8 letters, otherwise it becomes "und".
	    if (isEmpty(language) || !language.matches("\\p{Alpha}{2,8}")) {
	        language = "und";       // Follow the Locale#toLanguageTag() implementation
	    } else if (language.equals("iw")) {
	        language = "he";        // correct deprecated "Hebrew"
	    } else if (language.equals("in")) {
	        language = "id";        // correct deprecated "Indonesian"
	    } else if (language.equals("ji")) {
	        language = "yi";        // correct deprecated "Yiddish"
	    }

	    // ensure valid country code, if not well formed, it's omitted
	    if (!region.matches("\\p{Alpha}{2}|\\p{Digit}{3}")) {
	        // The region must be two letters or three digits, such as "US" or "419", otherwise it
	        // is dropped.
	        region = "";
	    }

	    // variant subtags that begin with a letter must be at least 5 characters long
	    if (!variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}")) {
	        // A variant is kept only as 5–8 alphanumerics, such as "POSIX", or a digit plus three
	        // alphanumerics, such as "1901". Anything else is dropped.
	        variant = "";
	    }

	    StringBuilder bcp47Tag = new StringBuilder(language);
	    if (!isEmpty(region)) {
	        bcp47Tag.append('-').append(region);
	    }
	    if (!isEmpty(variant)) {
	        bcp47Tag.append('-').append(variant);
	    }

	    return bcp47Tag.toString();
	}
	
	public static String getLocaleName(){
		String loc = null;
		try{
			// The result is null only if the conversion throws.
			loc = toBcp47Language(Locale.getDefault());
		}catch(Throwable e){}
		return loc;
	}
	
	public static void sendNotification(Context context, int id, Class launchClass, int icon, Map<CharSequence, String> values){
		
		Intent intentData = new Intent(context, launchClass);
		
		// values must be non-null and is changed in place: the action, title and text entries are
		// removed. Lookup uses the constants' name() Strings, so only String keys equal to them
		// match. Every other entry with a non-null key becomes a string extra.
		String action = values.remove(Name.action.name());
		String title = values.remove(Name.title.name());
		String text = values.remove(Name.text.name());

        Set<Map.Entry<CharSequence, String>> s = values.entrySet();
        for(Map.Entry<CharSequence, String> e:s){
        	CharSequence cs = e.getKey();
        	if(cs != null){
        		intentData.putExtra(cs.toString(), e.getValue());
        	}
        }
        if(!isEmpty(action)){
        	intentData.setAction(action);
        }
		// setFlags replaces any earlier flags, so SINGLE_TOP is the only flag set.
		intentData.setFlags(
			 Intent.FLAG_ACTIVITY_SINGLE_TOP
		);
		// With FLAG_CANCEL_CURRENT, a PendingIntent already held for the same request code and
		// matching intent is cancelled. The extras from this call are then the ones delivered.
		PendingIntent pIntent = PendingIntent.getActivity(context,
				id, intentData, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder builder = new Notification.Builder(context)
									.setAutoCancel(true)
									;
		// A null title or text, or the literal "null", is shown as "".
		title = testEmptyText(title);
		text = testEmptyText(text);

		builder.setSmallIcon(icon)
		.setContentTitle(title)
		.setContentIntent(pIntent)
		;

		// A vibration pattern alternates off and on times: wait 100 ms, vibrate 400, wait 500,
		// vibrate 400.
		builder.setContentText(text)
		        .setVibrate(new long[] { 100, 400, 500, 400 });

		long when = System.currentTimeMillis();
		Notification n = 
				builder.setWhen(when)
				.build()
				;
		// These default bits are OR-ed onto the built notification, on top of what the builder
		// set.
		n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

		// The sound falls back from the notification tone to the alarm tone and then to the
		// ringtone. If all three are null, n.sound is left unset.
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (alert == null) {
		   // alert is null, using backup
		    alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		    if(alert == null) {
		        // alert backup is null, using 2nd backup
		        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		    }
		}
		
		if(alert != null){
			n.sound = alert;
		}
		
		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifying with an id already shown replaces that notification.
		mNM.notify(id, n);		
	}
	
	public static int getIconId(Context context){
		// Gives the application's icon resource id, 0 if none is set, or -1 if reading it throws.
		int iconId = -1;
		try{
			ApplicationInfo info = context.getApplicationInfo();
			iconId = info.icon;
		}catch(Throwable e){}
		return iconId;
	}
	
	public static <T> T getter(Class<T> returnType, Object object, String methodName){
		// Only a method with no parameters is looked up. A Class argument resolves to the overload
		// below, which invokes with a null instance, as for a static getter.
		return getter(returnType, object.getClass(), object, methodName);
	}
	
	public static <T> T getter(Class<T> returnType, Class<?> cls, String methodName){
		return getter(returnType, cls, null, methodName);
	}
	
	public static <T> T getter(Class<T> returnType, Class<?> cls, Object object, String methodName){
		Method m = getMethod(cls, methodName);
		return invokeMethod(returnType, m, object);
	}
	
	public static <T> T invokeMethod(Class<T> returnType, Method method,Object object, Object ... para){
    	Object retObject = invokeMethod(method, object, para);
	    // Results come back boxed, so a returnType of int.class never matches and gives null; use
	    // Integer.class instead. A null returnType skips the check.
	    if(returnType != null && !(returnType.isInstance(retObject))){
	    	retObject = null;
	    }
	    return (T)retObject;
    }
	
	public static Object invokeMethod(Method method, Object object, Object ...  para){
        Object ret=null;
        if(method!=null){
	        // The accessibility flag is restored in finally. Invocation errors are printed and
	        // give null, the same result as a missing method or a void call.
	        boolean av= method.isAccessible();
	        try{
	        	if(!av){
	        		setAccessible(true, method);
	        	}
	        	ret = method.invoke(object, para);
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
	        finally{
	        	if(!av){
	        		setAccessible(false, method);
		        }          
	        }
        }
        return ret;
	}
	
	public static Method getMethod(Class<?> cls,String name,Class...c){
		return getMethod(false, cls, name, c);
		
	}
	
	public static Method getMethod(boolean declare,Class<?> cls,String name,Class...c){
		Method method=null;
		try{
			// getDeclaredMethod sees every access level on cls, but parameter types must match
			// exactly. With declare true the search stops here; otherwise each superclass's
			// declared methods are tried until Object. Interface default methods are not searched.
			method=cls.getDeclaredMethod(name, c);
		}
		catch(Exception e){
			if(declare)
				method=null;
			else{
				Class clazz=cls.getSuperclass();
				while(method==null && clazz!=null){
					try{
						method=clazz.getDeclaredMethod(name, c);
					}
					catch(Exception e2){}
					clazz=clazz.getSuperclass();
				}
			}
		}
		return method;
	}
	
	public static void setAccessible(boolean arg,AccessibleObject ...reflects){
		try{
			// The first failing element ends the loop silently, so later elements keep their
			// earlier flag.
			for(AccessibleObject ao:reflects)
				ao.setAccessible(arg);
		}
		catch(Throwable e){}
	}


	public static float getDensity(Activity act){
	    // If reading the metrics throws, the density stays at 1f.
	    float ret = 1f;
		try{
			//get density
			DisplayMetrics dm = new DisplayMetrics();
			act.getWindow();
			act.getWindowManager().getDefaultDisplay().getMetrics(dm);
			//The logical density of the display
			ret = dm.density;
		}catch(Throwable e){
		}
		return ret;
	}
	
	// checkPermission requires every entry in this list to be granted.
	public static final String[] Permissions = new String[]{
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.READ_EXTERNAL_STORAGE
	};

	public static boolean hasPermission(ContextWrapper activity, String p){
        // Below API 23, permissions are granted at install time, so true is returned without a
        // check.
        if (Build.VERSION.SDK_INT >= 23) {
        	int result = activity.checkSelfPermission(p);
            return result==PackageManager.PERMISSION_GRANTED;
        }
        else {
            return true;
        }
	}
	

    public synchronized static boolean checkPermission(ContextWrapper activity){
    	
    	// Returns true only when every entry in Permissions is granted; nothing is requested. The
    	// method is static synchronized, so calls lock on the BaseUtil class.
    	boolean ret = false;

    	ArrayList<String> p = new ArrayList();
    	for(String v:Permissions){
    		if(hasPermission(activity, v)){
    			continue;
    		}
    		p.add(v);
    	}
    	
        if(p.size() <= 0){
        	ret = true;
        }
    	
    	return ret;
    }
        
	public static <T extends Enum<T>> T getEnum(Class<T> enumType, int ordinal){
		T[] values = enumType.getEnumConstants();
		T e = null;
		// An ordinal out of range, or a non-enum class, for which getEnumConstants is null, gives
		// null. For example, ordinal 3 in an enum of three constants gives null.
		if(ordinal>=0
		&& values != null
		&& ordinal<values.length){
			e = values[ordinal];
		}
		return e;
	}
	
	public static <T extends Enum<T>> T getEnum(Class<T> enumType, Object name){
		T e = null;
		try{
			// An instance of the enum is returned as is. Anything else is matched through its
			// toString, case-sensitively, and unknown names give null.
			if(name==null){
				e = null;
			}
			else if(enumType.isInstance(name)){
				e = (T)name;
			}
			else if(name != null){
				e = Enum.valueOf(enumType, name.toString());
			}
		}catch(Throwable t){}
		return e;
	}
	
	public static Object nullDebug(String fmt,Object...a){
		debug(fmt, a);
		// Returns null so a caller can log and return null in one statement.
		return null;
	}
	public static Object nullWarn(String fmt,Object...a){
		warn(fmt, a);
		return null;
	}
	
	// A membership test, not a numeric range: isInRange({200, 204}, 201) is false. A null or empty
	// array gives false.
	public static boolean isInRange(int[] codes,int code){
    	boolean r = false;
    	if(codes!=null && codes.length>0){
            int i=0;
    		for(;i<codes.length;i++){
    			if(code == codes[i]){
    				r = true;
    				break;
    			}
    		}
    	}
    	return r;
    }

}
