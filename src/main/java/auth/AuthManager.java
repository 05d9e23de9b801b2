package auth;

/**
 * The type AppContext.getAuthManager declares. That getter returns null and no caller reads a
 * member, so the class holds nothing.
 */
public class AuthManager {
}
