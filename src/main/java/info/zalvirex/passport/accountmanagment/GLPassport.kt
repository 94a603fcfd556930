package info.zalvirex.passport.accountmanagment

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.google.gson.Gson
import info.zalvirex.passport.R
import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.Token
import info.zalvirex.passport.accountmanagment.rest.IPassportRestClient
import info.zalvirex.passport.accountmanagment.rest.PassportRestClient
import info.zalvirex.passport.accountmanagment.rest.RequestInterceptor
import info.zalvirex.passport.common.BaseLogger

/**
 * The entry point of Passport: the REST client, and the accounts signed in through the add phone
 * screen, kept in Android's AccountManager, with the current one. It gives the REST client the
 * current account's token.
 */
class GLPassport private constructor(context: Context, appVersion: String)
    : RequestInterceptor.ITokenProvider, RequestInterceptor.IHTTPEVentListener {

    companion object {
        private const val TOKEN_TYPE = "access_token"
        private const val KEY_UUID = "uuid"
        private const val KEY_CURRENT = "current_account"

        @Volatile
        private var instance: GLPassport? = null

        /** Only the first call builds the instance; later calls return it. */
        @JvmStatic
        fun configure(context: Context, appVersion: String): GLPassport = synchronized(this) {
            instance ?: GLPassport(context.applicationContext, appVersion).also { instance = it }
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun getInstance(): GLPassport = instance ?: throw IllegalStateException("GLPassport not configured")
    }

    private val accountManager = AccountManager.get(context)
    private val accountType = context.getString(R.string.passport_account_type)
    private val prefs = context.getSharedPreferences("PASSPORT_STORAGE", Context.MODE_PRIVATE)

    /** The account verified on the add phone screen, until the screen reports success or cancel. */
    private var pendingAccount: Pair<AccountInfo, Token>? = null

    val restClient: IPassportRestClient

    init {
        val gson = Gson()
        val interceptor = RequestInterceptor(context.packageName, appVersion, gson)
        interceptor.tokenProvider = this
        interceptor.httpEventListener = this
        restClient = PassportRestClient.config(context.getString(R.string.passport_api_url), interceptor, gson,
                context.getString(R.string.passport_client_secret), BaseLogger())
    }

    val accounts: List<Account>
        get() = accountManager.getAccountsByType(accountType).toList()

    var currentAccount: Account?
        get() = prefs.getString(KEY_CURRENT, null)?.let { name -> accounts.firstOrNull { it.name == name } }
        set(value) = prefs.edit().putString(KEY_CURRENT, value?.name).apply()

    fun uuid(account: Account): String? = accountManager.getUserData(account, KEY_UUID)

    /** Keeps a verified account until the add phone screen closes. */
    fun signIn(info: AccountInfo, token: Token) {
        pendingAccount = info to token
    }

    /** The phone was added: its verified account is stored and becomes the current one. */
    fun onPhoneAddSuccess(phone: String) {
        val (info, token) = pendingAccount?.takeIf { it.first.phone == phone } ?: return
        pendingAccount = null
        val account = Account(phone, accountType)
        accountManager.addAccountExplicitly(account, null, null)
        accountManager.setUserData(account, KEY_UUID, info.uuid)
        accountManager.setAuthToken(account, TOKEN_TYPE, token.accessToken)
        currentAccount = account
    }

    /** The add phone screen was left without a phone: nothing verified there is kept. */
    fun onPhoneAddCancel() {
        pendingAccount = null
    }

    override fun getToken(): String? = currentAccount?.let { accountManager.peekAuthToken(it, TOKEN_TYPE) }

    override fun invalidateToken() {
        getToken()?.let { accountManager.invalidateAuthToken(accountType, it) }
    }

    /** The server deleted the current account: it is removed here too and no account is current. */
    override fun currentAccountDeleted() {
        val account = currentAccount ?: return
        currentAccount = null
        accountManager.removeAccount(account, null, null, null).result
    }
}
