/*
 * Keeps one shared current User in memory and copies four of its fields into a SnappyDB store
 * opened from the given Context. setGlobalUser parses JSON into that user and writes it, save
 * rewrites it, getUserFromLocal rebuilds a new User from the stored keys, and logout clears the
 * user and deletes the keys. Each method opens the store itself and closes it in finally.
 */
package com.pelrinex.brainlinktune.model

import android.content.Context

import com.google.gson.Gson
import com.snappydb.DBFactory
import com.snappydb.SnappydbException

class UserController {
    companion object {
        private var INSTANCE: UserController? = null

        /**
         * Returns the stored instance, creating it on the first call.
         */
        fun shared(): UserController{
            return INSTANCE?: synchronized(this) {
                val new = UserController()
                INSTANCE = new
                new
            }
        }

        /**
         * Creates an empty controller if none exists yet, so this returns null until a user is set
         * or loaded.
         */
        fun globalUser(): User? {
            return (INSTANCE?: synchronized(this) {
                INSTANCE = UserController()
                INSTANCE
            })!!.globalUser
        }

        fun logout(context: Context) {
            shared().logout(context)
        }
    }

    var globalUser:User? = null

    /**
     * The in-memory user is cleared before the store is touched, so it stays null even when a
     * delete fails.
     */
    fun logout(context: Context) {
        globalUser = null
        var db = DBFactory.open(context)
        try {
            db.del("nickname")
            db.del("userId")
            db.del("avatar")
            db.del("token")
        } catch (e:SnappydbException) {

        }finally {
            db.close()
        }
    }

    fun setGlobalUser(context: Context, json:String):Boolean {
        val gson = Gson()
        globalUser = gson.fromJson(json, User::class.java)

        var db = DBFactory.open(context)
        try {
            // Only these four fields are stored; userInfo is not persisted. A missing nickname or
            // avatar is stored empty, as the store takes no null, and read back as null.
            db.put("nickname", globalUser!!.nickname ?: "")
            db.put("userId", globalUser!!.userId)
            db.put("avatar", globalUser!!.avatar ?: "")
            db.put("token", globalUser!!.token)
        } catch (e:SnappydbException) {
            return false
        }finally {
            db.close()
        }
        return true
    }

    /**
     * Requires globalUser to be set; when it is null, the first !! throws before anything is
     * written.
     */
    fun save(context: Context) {
        var db = DBFactory.open(context)
        try {
            db.put("nickname", globalUser!!.nickname ?: "")
            db.put("userId", globalUser!!.userId)
            db.put("avatar", globalUser!!.avatar ?: "")
            db.put("token", globalUser!!.token)
        } catch (e:SnappydbException) {

        }finally {
            db.close()
        }
    }

    /**
     * Returns false when a key can't be read; globalUser then keeps only the fields read before
     * the failure.
     */
    @Throws(SnappydbException::class)
    fun getUserFromLocal(context: Context):Boolean {
        val db = DBFactory.open(context)
        try {
            this.globalUser = User()
            globalUser!!.nickname = db.get("nickname").ifEmpty { null }
            globalUser!!.userId = db.get("userId")
            globalUser!!.avatar = db.get("avatar").ifEmpty { null }
            globalUser!!.token = db.get("token")
        } catch (e:SnappydbException) {
            return false
        }finally {
            db.close()
        }
        return true
    }
}
