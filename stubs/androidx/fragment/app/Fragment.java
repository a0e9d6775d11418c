package androidx.fragment.app;

/**
 * Stands in for androidx's Fragment, which AndPermission 2.0.0 names in overloads of with(),
 * hasPermissions(), hasAlwaysDeniedPermission() and getFileUri(). The app uses the support
 * library's fragments and never calls those overloads; javac needs the type to choose among them.
 */
public class Fragment {
}
