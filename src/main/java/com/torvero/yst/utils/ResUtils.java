/*
 * Maps resource names to ids at run time through Resources.getIdentifier in the app's own package,
 * one method per resource type. getAnimId also tries drawable, and getClassByName loads the
 * generated R inner class by reflection.
 */
package com.torvero.yst.utils;

import android.content.Context;

/**
 * Looks resources up by name in the host application's package. A missing name gives 0; nothing
 * here throws for it.
 */
public class ResUtils {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	/**
	 * Animation-list backgrounds are asked for through this method too (AudioSoundPlay), and those
	 * live under drawable, so a name missing from anim is looked up there.
	 */
	public static int getAnimId(Context context, String name) {
		int id = getIdentifier(context, name, "anim");
		if (id == 0) {
			id = getIdentifier(context, name, "drawable");
		}
		return id;
	}

	public static int getColorId(Context context, String name) {
		return getIdentifier(context, name, "color");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	/**
	 * The generated R class of the given type, e.g. R$drawable. The caller reads the field named
	 * name from it itself.
	 */
	public static Class<?> getClassByName(Context context, String type, String name) throws ClassNotFoundException {
		// The nested class is named with '$', e.g. package a.b and type drawable load
		// a.b.R$drawable; the name argument is not used.
		return Class.forName(context.getPackageName() + ".R$" + type);
	}

	private static int getIdentifier(Context context, String name, String type) {
		if (name == null) return 0;
		// The app's own package name is used, so a resource is found only when it ends up in that
		// package's resources.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
