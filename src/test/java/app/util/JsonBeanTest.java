/*
 * Tests JsonBean's contract. Lists are parsed element by element, and empty or non-array input
 * gives null. Number values fill String fields, and malformed or mistyped input gives null instead
 * of throwing.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.SortBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonBeanTest {

    @Test
    public void parseListReadsEachElementAndKeepsWhatParsedBeforeABadOne() {
        List<SortBean> all = JsonBean.parseList("[{\"id\":1,\"name\":\"玄幻\"},{\"id\":2,\"name\":\"都市\"}]", SortBean.class);
        assertEquals(2, all.size());
        assertEquals("都市", all.get(1).name);

        // The bare 5 is not an object, so parsing stops there. The first element survives, and the
        // third is dropped even though it is well formed.
        List<SortBean> partial = JsonBean.parseList("[{\"id\":1,\"name\":\"玄幻\"},5,{\"id\":3}]", SortBean.class);
        assertEquals(1, partial.size());
    }

    @Test
    public void parseListGivesNullForEmptyOrNonArrayInput() {
        assertNull(JsonBean.parseList("", SortBean.class));
        assertNull(JsonBean.parseList("{\"id\":1}", SortBean.class));
    }

    @Test
    public void parseObjectReadsNumbersIntoStringFieldsAndGivesNullOnBadInput() {
        // balance 12.5 comes back as the string "12.5", and getIntBalance drops the fraction to
        // give 12.
        Account account = JsonBean.parseObject("{\"userId\":\"7\",\"balance\":12.5,\"score\":3}", Account.class);
        assertEquals("7", account.getUserId());
        assertEquals("12.5", account.getBalance());
        assertEquals(12, account.getIntBalance());

        assertNull(JsonBean.parseObject("{\"userId\":", Account.class));
        // A string where score holds a number makes the whole result null, not just that field.
        assertNull(JsonBean.parseObject("{\"score\":\"many\"}", Account.class));
        assertNull(JsonBean.parseObject(null, Account.class));
    }

    @Test
    public void toJsonThenParseObjectGivesTheSameAccount() {
        Account account = new Account();
        account.setUserId("42");
        // The balance is set as the number 30 and comes back as the string "30", with no decimal
        // part.
        account.setBalance(30);
        String json = JsonBean.toJson(account);
        Account back = JsonBean.parseObject(json, Account.class);
        assertEquals("42", back.getUserId());
        assertEquals("30", back.getBalance());
    }
}
