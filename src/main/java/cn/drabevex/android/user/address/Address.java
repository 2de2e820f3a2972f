/*
 * Read-only delivery address: id, numeric addressType, title, contact name and phone, then
 * province, city, county and a detail line. The place parts are separate fields, so showing a full
 * address means joining them. addressType is 0 when absent.
 */
package cn.drabevex.android.user.address;

import java.io.Serializable;

// 收货地址
public class Address implements Serializable {

    private String addressId;

    private int addressType;

    private String title;

    private String name;

    private String phone;

    private String province;

    private String city;

    private String county;

    private String address;

    public Address() {
    }

    public String getAddressId() {
        return addressId;
    }

    public int getAddressType() {
        return addressType;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getAddress() {
        return address;
    }
}
