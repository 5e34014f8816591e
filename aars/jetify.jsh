import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import com.android.tools.build.jetifier.processor.archive.*;
var p = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
p.transform2(Set.of(new FileMapping(new File(System.getenv("JETIFY_IN")), new File(System.getenv("JETIFY_OUT")))), false, false);
/exit
