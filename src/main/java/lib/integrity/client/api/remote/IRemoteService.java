/*
 * Binder interface with a single call, run(). Its Stub registers itself under DESCRIPTOR in the
 * constructor, so that queryLocalInterface on a binder from the same process returns the Stub
 * itself. asInterface gives null for a null binder and otherwise casts whatever
 * queryLocalInterface returns.
 */
package lib.integrity.client.api.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 검증 서비스 인터페이스 (AIDL: boolean run()). 서비스는 앱과 같은 프로세스에서 바인딩된다.
 */
public interface IRemoteService extends IInterface {

    boolean run() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteService {
        static final String DESCRIPTOR = "lib.integrity.client.api.remote.IRemoteService";

        public Stub() {
            // Without this registration queryLocalInterface(DESCRIPTOR) would not find this
            // object, and asInterface could not return it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteService asInterface(IBinder obj) {
            return obj == null ? null : (IRemoteService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
