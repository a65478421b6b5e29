/*
 * Process-wide static fields that let classes share UI state without passing references: the
 * current dialog and alerts, toast bookkeeping, the options menu, selection and progress flags.
 * The lint suppression applies because these fields hold views and dialogs statically.
 */
package app.state;

import android.annotation.SuppressLint;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core.NavigationDrawer;

import app.dialog.ConfirmDialog;

import java.util.List;

@SuppressLint("StaticFieldLeak")
public class AppState {
	/**
	 * ErrorDialogHelper replaces this with each dialog it creates, so it points to the most recent
	 * one.
	 */
	public static ConfirmDialog currentDialog;
	public static AlertDialog currentAlert;
	public static int count;
	public static int menuId;
	public static Menu optionsMenu;
	public static boolean isShowing;
	public static Toast toast;
	public static long lastToastTime;
	public static String lastMessage;
	public static List<Integer> selectedIds;
	public static NavigationDrawer appContext;
	public static AlertDialog currentActivity;
	public static AlertDialog codeDialog;
	public static boolean inProgress;
	public static boolean autoDismiss = true;
	public static boolean enabled = true;
	public static boolean hasError;
	public static String lastText = "";
}
