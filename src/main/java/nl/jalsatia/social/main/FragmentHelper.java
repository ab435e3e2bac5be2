/*
 * Builds and starts intents that open a fragment inside a host activity. String keys go to
 * BasePortraitActivity as the "activity" extra, which its createFragment maps to a fragment, and
 * the information-list type travels as "type". Fragment classes go to GenericFragmentActivity as
 * their fully qualified name in the "class" extra. An optional id is attached as "id" only when it
 * is a String or an Integer; null and any other type are dropped without error.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragment;

public class FragmentHelper {


    public static void startActivity(String activity, Activity packageContext) {
        startActivity(activity, packageContext, null);
    }

    /**
     * The receiver must read "id" with the accessor that matches the type passed, either a string
     * or an int.
     */
    public static void startActivity(String activity, Activity packageContext, Object id) {
        final Intent intent = new Intent(packageContext, BasePortraitActivity.class);
        intent.putExtra("activity", activity);
        if(id instanceof String) {
            intent.putExtra("id", (String)id);
        } else if(id instanceof Integer) {
            intent.putExtra("id", (Integer)id);
        }
        packageContext.startActivity(intent);
    }
    /**
     * The "type" extra is read only by BasePortraitActivity's "informationlist" key; a null type
     * there falls back to "news".
     */
    public static void startActivityWithType(String activity, Activity packageContext, String type) {
        final Intent intent = new Intent(packageContext, BasePortraitActivity.class);
        intent.putExtra("activity", activity);
        intent.putExtra("type", type);
        packageContext.startActivity(intent);
    }

    public static void startActivity(Class<? extends SherlockFragment> fragmentClass, Activity packageContext) {
        startActivity(fragmentClass, packageContext, null);
    }

    /**
     * Intents carry the class as its name, so the receiving activity has to load it by that name.
     */
    public static void startActivity(Class<? extends SherlockFragment> fragmentClass, Activity packageContext, Object id) {
        final Intent intent = new Intent(packageContext, GenericFragmentActivity.class);
        intent.putExtra("class", fragmentClass.getName());
        if(id instanceof String) {
            intent.putExtra("id", (String)id);
        } else if(id instanceof Integer) {
            intent.putExtra("id", (Integer)id);
        }
        packageContext.startActivity(intent);
    }

    public static void startActivityForResult(Class<? extends SherlockFragment> fragmentClass, Activity packageContext, int requestCode) {
        startActivityForResult(fragmentClass, packageContext, requestCode, null);
    }

    /**
     * The result comes back to packageContext's onActivityResult with the same requestCode, which
     * tells replies from different launches apart.
     */
    public static void startActivityForResult(Class<? extends SherlockFragment> fragmentClass, Activity packageContext, int requestCode, Object id) {
        final Intent intent = new Intent(packageContext, GenericFragmentActivity.class);
        intent.putExtra("class", fragmentClass.getName());
        if(id instanceof String) {
            intent.putExtra("id", (String)id);
        } else if(id instanceof Integer) {
            intent.putExtra("id", (Integer)id);
        }
        packageContext.startActivityForResult(intent, requestCode);
    }

}
