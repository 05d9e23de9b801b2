/*
 * Converts between java.util.Date and ISO-8601 text without milliseconds for the Simple XML
 * serializer, which ObrazoApiClient binds to the Date type.
 */
package com.obrazo.alarmnew.api;

import java.util.Date;

import app.logging.AppLogger;

import org.joda.time.format.ISODateTimeFormat;

import org.simpleframework.xml.transform.Transform;

public class DateFormatTransformer implements Transform<Date> {
    private AppLogger LOG = AppLogger.forClass(getClass());

    @Override
    public Date read(String formattedDate) {
        Date result = null;
        // Text that does not parse is logged and yields null instead of an exception, so the field
        // ends up null.
        try {
            result = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(formattedDate).toDate();
        } catch (IllegalArgumentException e) {
            LOG.error("read date exception", e);
        }
        return result;
    }

    @Override
    public String write(Date date) {
        return ISODateTimeFormat.dateTimeNoMillis().print(date.getTime());
    }
}
