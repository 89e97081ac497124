import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheTitleThenTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(9, Phone.screen());
        assertEquals(76, Phone.focus());
    }
}
