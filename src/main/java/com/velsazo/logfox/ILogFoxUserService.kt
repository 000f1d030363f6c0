/*
 * Defines a Binder interface for running commands in another process and reaching their streams. A
 * client gets an ILogFoxUserService from asInterface, which returns an in-process Stub subclass
 * directly or wraps a remote IBinder in Proxy. Each Proxy call writes the DESCRIPTOR token and its
 * arguments into a Parcel, sends them under a fixed transaction code, and reads back an exception
 * status and then a result. Stub.onTransact checks the token, sends the same code to the subclass
 * method, and writes its reply in the same order. The long id that execute returns is the handle
 * taken by the stream, exit-value and destroyProcess calls.
 */
package com.velsazo.logfox

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.RemoteException

interface ILogFoxUserService : IInterface {
    @Throws(RemoteException::class)
    fun exit()

    @Throws(RemoteException::class)
    fun execute(command: String?): Long

    @Throws(RemoteException::class)
    fun processOutput(processId: Long): ParcelFileDescriptor?

    @Throws(RemoteException::class)
    fun processError(processId: Long): ParcelFileDescriptor?

    @Throws(RemoteException::class)
    fun processInput(processId: Long): ParcelFileDescriptor?

    @Throws(RemoteException::class)
    fun destroyProcess(processId: Long)

    @Throws(RemoteException::class)
    fun destroy()

    /** The command's exit value once it has exited; -1 while it runs or after destroyProcess. */
    @Throws(RemoteException::class)
    fun exitValue(processId: Long): Int

    /**
     * Subclasses supply the eight methods, and onTransact unmarshals incoming calls onto them.
     */
    abstract class Stub : Binder(), ILogFoxUserService {
        init {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object when the caller is in the same process, so those calls skip Parcel
            // marshalling.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        @Throws(RemoteException::class)
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // INTERFACE_TRANSACTION is a framework query for the descriptor and carries no
            // interface token, so it is answered before enforceInterface runs.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }

            // Rejects parcels whose leading token is not DESCRIPTOR; Proxy writes that token first
            // in every call, so the read order here has to stay in step with it.
            data.enforceInterface(DESCRIPTOR)
            when (code) {
                TRANSACTION_exit -> {
                    exit()
                    // writeNoException always goes before any result because Proxy calls
                    // readException before it reads the payload.
                    reply?.writeNoException()
                    return true
                }
                TRANSACTION_execute -> {
                    val command = data.readString()
                    val processId = execute(command)
                    reply?.writeNoException()
                    // The execute reply is the no-exception status followed by exactly one long,
                    // which Proxy.execute reads with readLong.
                    reply?.writeLong(processId)
                    return true
                }
                TRANSACTION_processOutput -> {
                    val fd = processOutput(data.readLong())
                    reply?.writeNoException()
                    // A 1 followed by the descriptor, or a lone 0 for null, is the layout that
                    // readFd in Proxy expects.
                    if (fd != null) {
                        reply?.writeInt(1)
                        fd.writeToParcel(reply!!, 0)
                    } else {
                        reply?.writeInt(0)
                    }
                    return true
                }
                TRANSACTION_processError -> {
                    val fd = processError(data.readLong())
                    reply?.writeNoException()
                    if (fd != null) {
                        reply?.writeInt(1)
                        fd.writeToParcel(reply!!, 0)
                    } else {
                        reply?.writeInt(0)
                    }
                    return true
                }
                TRANSACTION_processInput -> {
                    val fd = processInput(data.readLong())
                    reply?.writeNoException()
                    if (fd != null) {
                        reply?.writeInt(1)
                        fd.writeToParcel(reply!!, 0)
                    } else {
                        reply?.writeInt(0)
                    }
                    return true
                }
                TRANSACTION_destroyProcess -> {
                    destroyProcess(data.readLong())
                    reply?.writeNoException()
                    return true
                }
                TRANSACTION_destroy -> {
                    destroy()
                    reply?.writeNoException()
                    return true
                }
                TRANSACTION_exitValue -> {
                    val exitValue = exitValue(data.readLong())
                    reply?.writeNoException()
                    reply?.writeInt(exitValue)
                    return true
                }
            }
            // Codes not matched above go to Binder's own handler.
            return super.onTransact(code, data, reply, flags)
        }

        companion object {
            const val DESCRIPTOR = "com.velsazo.logfox.ILogFoxUserService"
            /**
             * Client and service have to agree on these numbers; changing one side only makes a
             * call land on the wrong method.
             */
            const val TRANSACTION_exit = 1
            const val TRANSACTION_execute = 2
            const val TRANSACTION_processOutput = 3
            const val TRANSACTION_processError = 4
            const val TRANSACTION_processInput = 5
            const val TRANSACTION_destroyProcess = 6
            const val TRANSACTION_exitValue = 7
            /**
             * destroy's code lies outside the 1 to 7 run used by the other methods, but it is
             * matched by value like the rest.
             */
            const val TRANSACTION_destroy = 16777114

            /**
             * Null in gives null out; a same-process Stub is returned as is, and any other binder
             * is wrapped in a new Proxy.
             */
            fun asInterface(obj: IBinder?): ILogFoxUserService? {
                if (obj == null) return null
                val local = obj.queryLocalInterface(DESCRIPTOR)
                return if (local is ILogFoxUserService) local else Proxy(obj)
            }
        }

        /**
         * Each method obtains two pooled Parcels and recycles both in finally, so they return to
         * the pool even when transact or readException throws.
         */
        private class Proxy(private val remote: IBinder) : ILogFoxUserService {
            override fun asBinder(): IBinder = remote

            @Throws(RemoteException::class)
            override fun exit() {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    remote.transact(TRANSACTION_exit, data, reply, 0)
                    // readException rethrows an exception that the service side recorded in the
                    // reply; with no exception it just consumes the status.
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            @Throws(RemoteException::class)
            override fun execute(command: String?): Long {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                return try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeString(command)
                    remote.transact(TRANSACTION_execute, data, reply, 0)
                    reply.readException()
                    // The try's last expression is the return value, and it is read only after
                    // readException has passed.
                    reply.readLong()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            @Throws(RemoteException::class)
            override fun processOutput(processId: Long): ParcelFileDescriptor? {
                return readFd(TRANSACTION_processOutput, processId)
            }

            @Throws(RemoteException::class)
            override fun processError(processId: Long): ParcelFileDescriptor? {
                return readFd(TRANSACTION_processError, processId)
            }

            @Throws(RemoteException::class)
            override fun processInput(processId: Long): ParcelFileDescriptor? {
                return readFd(TRANSACTION_processInput, processId)
            }

            @Throws(RemoteException::class)
            override fun destroyProcess(processId: Long) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeLong(processId)
                    remote.transact(TRANSACTION_destroyProcess, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            @Throws(RemoteException::class)
            override fun destroy() {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    remote.transact(TRANSACTION_destroy, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            @Throws(RemoteException::class)
            override fun exitValue(processId: Long): Int {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                return try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeLong(processId)
                    remote.transact(TRANSACTION_exitValue, data, reply, 0)
                    reply.readException()
                    // An int here, matching the writeInt in Stub's exitValue branch.
                    reply.readInt()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            // Shared transaction for the three descriptor getters; a leading 0 marks a null descriptor.
            @Throws(RemoteException::class)
            private fun readFd(code: Int, processId: Long): ParcelFileDescriptor? {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                return try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeLong(processId)
                    remote.transact(code, data, reply, 0)
                    reply.readException()
                    // The flag has to be read before CREATOR parses the descriptor, or the parcel
                    // position would be off by one int.
                    if (reply.readInt() != 0) ParcelFileDescriptor.CREATOR.createFromParcel(reply) else null
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }
    }
}
