/*
 * Represents an email address with an optional display name. parse uses mime4j to split an address
 * list into mailboxes. toString and join give display forms with quoted names, while
 * getEncodedPersonal and encodeList give header-encoded forms. Equality and hashing use only the
 * address, so two entries that differ only by name are equal.
 */
package com.torrofen.printhand.mail;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.james.mime4j.MimeException;

public class EmailAddress {

	private static final EmailAddress[] EMPTY = new EmailAddress[0];

    /**
     * Matches names made only of atom characters and whitespace. "Jane Doe" stays as is, while
     * "Doe, Jane" contains a comma and gets quoted.
     */
    private static final Pattern ATOM_PATTERN = Pattern.compile("^(?:[a-zA-Z0-9!#$%\\&'*+\\-/=?\\^_`{|}~]|\\s)+$");
    String address;
    String personal;

    /**
     * With parse set, only the first RFC 822 token is used. If there are no tokens, both fields
     * stay null. Without parse, both values are stored as given.
     */
    private EmailAddress(String addr, String plainPersonal, boolean parse) {
        if (parse) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addr);
            if (tokens.length > 0) {
                Rfc822Token token = tokens[0];
                this.address = token.getAddress();
                String name = token.getName();
                if (name != null && name.length() > 0) {
                    this.personal = name;
                } else {
                    // The tokenizer found no name, so the trimmed plain name is used instead.
                    this.personal = plainPersonal == null ? null : plainPersonal.trim();
                }
            }
        } else {
            this.address = addr;
            this.personal = plainPersonal;
        }
    }

    public String getAddress() {
        return address;
    }

    public static EmailAddress[] parse(String addressList) {

        // Null or empty input returns the shared empty array.
        if (addressList == null || addressList.length() == 0) {
            return EMPTY;
        }

        List<EmailAddress> addresses = new ArrayList<EmailAddress>();

        try {
        	// flatten expands any groups into their member mailboxes.
        	org.apache.james.mime4j.dom.address.MailboxList parsedList = org.apache.james.mime4j.field.address.DefaultAddressParser.DEFAULT.parseAddressList(addressList).flatten();
            int len = parsedList.size();
            for (int i = 0; i < len; i++) {
	            org.apache.james.mime4j.dom.address.Mailbox node = parsedList.get(i);
            	if (node instanceof org.apache.james.mime4j.dom.address.Mailbox) {
            		org.apache.james.mime4j.dom.address.Mailbox mailbox = (org.apache.james.mime4j.dom.address.Mailbox) node;
                	addresses.add(new EmailAddress(mailbox.getLocalPart() + "@" + mailbox.getDomain(), mailbox.getName(),
                            false));
            	}
            }
        } catch (MimeException pe) {
            // If parsing fails, a single entry is added with a null address and the whole input as
            // its name.
            addresses.add(new EmailAddress(null, addressList, false));
        }


        // Passing the zero-length array makes toArray allocate one of the right size.
        return addresses.toArray(EMPTY);

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EmailAddress) {
            String other = ((EmailAddress)o).getAddress();
            // Two null addresses count as equal. The comparison is case-sensitive.
            return getAddress() == null ? other == null : getAddress().equals(other);
        } else {
            // Any other type falls back to identity comparison.
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return getAddress() == null ? 0 : getAddress().hashCode();
    }

    @Override
    public String toString() {
        if ((personal == null) || (personal.length() == 0))
            return address;
        else {
            return quoteIfNeeded(personal) + " <" + address + ">";
        }
    }

    private String quoteIfNeeded(String text) {
        return !ATOM_PATTERN.matcher(text).matches() ? quote(text) : text;
    }

    private String quote(String text) {
        if (text == null) {
            return null;
        }
        // Text already wrapped in double quotes is returned as is. Inner quotes are not escaped.
        if (text.matches("^\".*\"$")) {
            return text;
        }
        return "\"" + text + "\"";
    }

    /**
     * Returns null for null input and "" for an empty array. Entries are separated by ", ".
     */
    public static String join(EmailAddress[] addresses) {

        if (addresses == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            sb.append(addresses[i].toString());
            if (i < addresses.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();

    }

    public String getEncodedPersonal() {
        if ((personal == null) || (personal.length() == 0)) return address;
        else {
            // mime4j encodes the display name for use in a header.
            return org.apache.james.mime4j.codec.EncoderUtil.encodeAddressDisplayName(personal) + " <" + address + ">";
        }
    }

    /**
     * Joins with a bare comma, unlike join.
     */
    public static String encodeList(EmailAddress[] addresses) {
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            sb.append(addresses[i].getEncodedPersonal());
            if (i < addresses.length - 1) {
                sb.append(',');
            }
        }
        return sb.toString();

    }

}
