package miroto;

import android.os.IBinder;
import android.os.IInterface;

import binder.BaseBinder;

public interface ObjectWrapper extends IInterface {
  public static abstract class ObjectWrapperStub extends BaseBinder implements ObjectWrapper {
    /**
     * Returns the in-process implementation when the binder has one; otherwise wraps the binder in
     * a proxy. Null maps to null.
     */
    public static ObjectWrapper asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface iin = obj.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (iin instanceof ObjectWrapper) return (ObjectWrapper) iin;
      return new ObjectWrapperProxy(obj);
    }
    public ObjectWrapperStub() {
      // This descriptor must match the one queried in asInterface, or local lookups fall through
      // to the proxy.
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }
  }
}
