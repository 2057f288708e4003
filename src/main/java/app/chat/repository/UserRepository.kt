/*
 * Stores and reads users through the DAO, converting the API model to its database entity with the
 * mapper before insert, while reads return the entity unmapped.
 */
package app.chat.repository

import com.melvinia.beacon.internal.chat.data.local.db.UserDao
import com.melvinia.beacon.internal.chat.data.local.db.UserEntity
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi

internal class UserRepository(
    private val userDao: UserDao,
    private val mapper: Mapper
) {

    fun getUser(id: Long): UserEntity {
        return userDao.findById(id)
    }

    fun saveUser(user: UserApi) {
        userDao.insert(mapper.mapToDb(user))
    }
}
