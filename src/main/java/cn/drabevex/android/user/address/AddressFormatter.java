/*
 * Builds display text for an address: getFullAddress joins province, city, county and street with
 * single spaces, and formatContact puts name and phone on one line, eight spaces apart, above that
 * address.
 */
package cn.drabevex.android.user.address;

public class AddressFormatter {
    public static CharSequence joinNamePhoneAddress(CharSequence name, CharSequence phone, CharSequence address) {
        return name + "        " + phone + "\n" + address;
    }

    public static CharSequence getFullAddress(Address address) {
        return address.getProvince() + " " + address.getCity() + " " + address.getCounty() + " " + address.getAddress();
    }

    public static CharSequence formatContact(Address address) {
        return AddressFormatter.joinNamePhoneAddress(address.getName(), address.getPhone(), AddressFormatter.getFullAddress(address));
    }
}
