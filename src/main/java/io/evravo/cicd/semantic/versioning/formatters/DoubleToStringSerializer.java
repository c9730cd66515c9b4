/*
 * Jackson serializer that emits a Double as a JSON string, not as a number.
 */
package io.evravo.cicd.semantic.versioning.formatters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Writes a double as a string without a trailing ".0" (2.0 as "2", 2.5 as "2.5").
 */
public class DoubleToStringSerializer extends JsonSerializer<Double> {

	@Override
	public void serialize(Double value, JsonGenerator generator, SerializerProvider provider) throws IOException {
		// BigDecimal.valueOf goes through Double.toString, so 2.0 becomes 2. toPlainString keeps
		// 10.0 as "10" and not the "1E+1" that stripping alone would print.
		generator.writeString(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
	}
}
