package errors;

/**
 * The error of a failed server call, as handed to AppUtils.showErrorMessage (callers pass null
 * when the failure carries no error object).
 */
public class GlobalError extends Exception {
}
