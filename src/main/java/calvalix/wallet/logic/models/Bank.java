/*
 * Models a bank as name, edrpo and mfo strings, serialized by Gson under those same JSON keys, and
 * classifies banks for the exchange flow. Lists arrive in two shapes: Gson collections
 * round-tripped through toJsonString and fromJsonCollection, and one org.json object whose
 * "uah_banks" array holds bank objects and whose "rub_banks" array holds plain names. The static
 * checks compare against the constants here, a string resource read through Info's context, and
 * the UAH list stored by SharedPrefHelper, so those singletons must be ready before isBankOther or
 * isBankNotMainAndNotOther run.
 */
package calvalix.wallet.logic.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import calvalix.wallet.R;
import calvalix.wallet.logic.Info;
import calvalix.wallet.logic.SharedPrefHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents Bank. It can be a UAH bank or a RUB bank
 */

public class Bank {
    //////////////////////
    //      Fields      //
    //////////////////////
    @SerializedName("name")
    private String name;
    @SerializedName("edrpo")
    private String edrpo;
    @SerializedName("mfo")
    private String mfo;


    //////////////////////
    //     Strings      //
    //////////////////////

    // Bank names:
    public static final String SBERBANK = "Сбербанк";
    public static final String VTB24 = "ВТБ24";
    public static final String ALPHABANK = "Альфабанк";
    public static final String AVANGARD = "Авангард";
    public static final String SBERBANK_RUB = "Сбербанк РУБ";

    // Other:
    public static final String PRIVAT_EDRPO = "14360570";


    //////////////////////////////////
    //      Getters and Setters     //
    //////////////////////////////////
    public String getName() {
        return name;
    }

    public String getEdrpo() {
        return edrpo;
    }

    public String getMfo() {
        return mfo;
    }


    ///////////////////////////
    //      Constructors     //
    ///////////////////////////
    public Bank(String name, String edrpo, String mfo) {
        this.name = name;
        this.edrpo = edrpo;
        this.mfo = mfo;
    }


    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Collection <Bank> fromJsonCollection(String bankCollectionString){
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type Collection<Bank> at runtime, so
        // Gson builds Bank elements rather than generic maps.
        Type type = new TypeToken<Collection<Bank>>(){}.getType();
        return gson.fromJson(bankCollectionString, type);
    }


    /**
     * Parses JSON into Bank objects.
     * @param jsonString JSON containing data about Ukrainian banks
     * @return List of Ukrainian banks from json
     */
    public static List <Bank> getUAHBanksFromJson(String jsonString){
        List<Bank> uahBanksList = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            JSONArray uahBanksArray = obj.getJSONArray("uah_banks");
            for (int i = 0; i < uahBanksArray.length(); ++i) {
                JSONObject uahBank = uahBanksArray.getJSONObject(i);
                uahBanksList.add(new Bank(
                        uahBank.getString("name"),
                        uahBank.getString("edrpo"),
                        uahBank.getString("mfo")));
            }
        } catch (JSONException e) {
            // On a JSONException, such as a missing uah_banks key or a bank lacking one of the
            // three fields, parsing stops and the banks read so far are returned; input that fails
            // at once yields an empty list.
            e.printStackTrace();
        }
        return uahBanksList;
    }

    public static List<String> getRUBBankNamesFromJson(String jsonString){
        List<String> rubBanksList = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            JSONArray rusBanksArray = obj.getJSONArray("rub_banks");
            for (int i = 0; i < rusBanksArray.length(); ++i) {
                String rubBank = rusBanksArray.getString(i);
                rubBanksList.add(rubBank);
            }
        } catch (JSONException e) {
            // Same rule as the UAH parser: the names read before the failing element are returned,
            // or an empty list.
            e.printStackTrace();
        }
        return rubBanksList;
    }


    public static Bank fromJson(String bankJSONString){
        return new Gson().fromJson(bankJSONString, Bank.class);
    }

    @Override
    public boolean equals(Object o) {
        Bank oBank = (Bank) o;
        return name.equals(oBank.name) &&
                edrpo.equals(oBank.edrpo) &&
                mfo.equals(oBank.mfo);
    }


    public static boolean isBankMain(Bank bank){
        // A bank counts as main when its edrpo equals PRIVAT_EDRPO or its name is exactly
        // SBERBANK_RUB; for example, a bank with edrpo "14360570" is main whatever its name.
        return bank.getEdrpo().equals(PRIVAT_EDRPO) || bank.getName().equals(SBERBANK_RUB);
    }

    public static boolean isBankOther(String bankName){
        // Compares against the localized other_bank string resource, so the result depends on the
        // resources loaded through Info's context.
        return bankName.equals( Info.getInstance().getContext().getString(R.string.other_bank) );
    }

    public static boolean isBankNotMainAndNotOther(Bank bank){
        List<Bank> banks = SharedPrefHelper.getInstance().getUAHBanks();
        for (int i = 0; i < banks.size(); ++i){
            // The main and other checks do not depend on i, so the result is true only when the
            // bank is neither and its name equals the name of some saved UAH bank; an empty saved
            // list gives false.
            if (!Bank.isBankMain(bank) && !Bank.isBankOther(bank.getName())) {
                if (bank.getName().equals(banks.get(i).getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isBankRequiresFullName(Bank bank){
        // Null gives false; every non-null bank except SBERBANK_RUB needs a full name.
        return (bank != null) && !bank.getName().equals(SBERBANK_RUB);
    }

    public static boolean isAlphabank(Bank bank){
        return (bank != null) && bank.getName().equals(Bank.ALPHABANK);
    }

}
