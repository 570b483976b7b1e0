/*
 * Implements a Binder interface under the descriptor com.mob.apc.impl.IAidlInterface with one
 * call, transaction code 1, that takes an e and returns an e. A service subclasses d and
 * implements the abstract method, and onTransact unpacks incoming calls to it. A client wraps a
 * received IBinder through the static a(IBinder), which returns the local object when one is
 * registered in the same process and otherwise a proxy that marshals the call through transact.
 */
package com.mob.apc.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class d extends Binder implements IInterface {
	
	private static class a extends d {
		private IBinder a;

		a(IBinder binder) {
			this.a = binder;
		}

		@Override
		public IBinder asBinder() {
			return a;
		}

		@Override
		public String getInterfaceDescriptor() {
			return "com.mob.apc.impl.IAidlInterface";
		}

		@Override
		public e a(e req) throws RemoteException {
			e resp = null;
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();
			try {
				_data.writeInterfaceToken("com.mob.apc.impl.IAidlInterface");
				if (req != null) {
					req.a(_data, 0);
				} else {
					_data.writeInt(0);
				}
				// Flags 0 makes this a blocking two-way call, and readException below rethrows any
				// exception the service wrote before the reply body is read.
				a.transact(1, _data, _reply, 0);
				_reply.readException();
				resp = e.a(_reply);
			} finally {
				_reply.recycle();
				_data.recycle();
			}

			return resp;
		}

	}

	public d() {
		attachInterface(this, "com.mob.apc.impl.IAidlInterface");
	}

	public static d a(IBinder binder) {
		if (binder == null)
			return null;
		IInterface interf = binder.queryLocalInterface("com.mob.apc.impl.IAidlInterface");
		// With no local object registered the caller gets a proxy, so only same-process callers
		// skip parceling.
		if (interf == null || !(interf instanceof d))
			return new a(binder);
		return (d) interf;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean  bRet;
		switch (code) {
			case 1: {
				data.enforceInterface("com.mob.apc.impl.IAidlInterface");
				e _result = a(e.a(data));
				reply.writeNoException();
				if (_result != null) {
					_result.a(reply, 1);
				} else {
					reply.writeInt(0);
				}
				bRet = true;
				break;
			}
			// interface descriptor query (INTERFACE_TRANSACTION)
			case 1598968902: {
				reply.writeString("com.mob.apc.impl.IAidlInterface");
				bRet = true;
				break;
			}
			default: {
				bRet = super.onTransact(code, data, reply, flags);
				break;
			}
		}
		return bRet;
	}

	public abstract e a(e payload)
			throws RemoteException;

}
