package org.renvano.gmc.web.mapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.renvano.gmc.account.dto.AccountRecord;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.UserDetailsResponse;
import org.renvano.gmc.web.model.SignUpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Accounts mapper.
 */
@Component
public class AccountMapper {
    /** Columns of the bulk registration CSV file. */
    private static final String[] CSV_HEADER = {"email", "password", "firstName", "lastName", "company", "country"};

    /** Column with the failure reason in the CSV of failed users. */
    private static final String FAIL_REASON = "failReason";

    /**
     * @param acc Account.
     * @return Account details for an administrator.
     */
    public UserDetailsResponse toUserDetailsResponse(Account acc) {
        return new UserDetailsResponse(acc);
    }

    /**
     * @param req Registration request.
     * @return New account.
     */
    public Account toAccount(SignUpRequest req) {
        return new Account()
            .setEmail(req.getEmail())
            .setPassword(req.getPassword())
            .setFirstName(req.getFirstName())
            .setLastName(req.getLastName())
            .setPhone(req.getPhone())
            .setCountry(req.getCountry())
            .setCompany(req.getCompany())
            .setIndustry(req.getIndustry())
            .setJobTitle(req.getJobTitle())
            .setPermitEmailContact(req.isPermitEmailContact())
            .setPermitPhoneContact(req.isPermitPhoneContact());
    }

    /**
     * @param file CSV file with a header row: email, password, firstName, lastName, company, country.
     * @return Account records.
     */
    public Collection<AccountRecord> toAccountRecordFromCsvFile(MultipartFile file) {
        CSVFormat fmt = CSVFormat.DEFAULT.builder()
            .setHeader(CSV_HEADER)
            .setSkipHeaderRecord(true)
            .setIgnoreEmptyLines(true)
            .setTrim(true)
            .get();

        try (Reader reader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8)) {
            List<AccountRecord> res = new ArrayList<>();

            for (CSVRecord rec : fmt.parse(reader)) {
                res.add(AccountRecord.builder()
                    .email(value(rec, "email"))
                    .pwd(value(rec, "password"))
                    .firstName(value(rec, "firstName"))
                    .lastName(value(rec, "lastName"))
                    .company(value(rec, "company"))
                    .country(value(rec, "country"))
                    .build());
            }

            return res;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param records Records that failed (without passwords in the output).
     * @return CSV text with a header row and the failure reason.
     */
    public String toAccountRecordToCsvFile(Collection<AccountRecord> records) {
        StringWriter out = new StringWriter();

        CSVFormat fmt = CSVFormat.DEFAULT.builder()
            .setHeader("email", "firstName", "lastName", "company", "country", FAIL_REASON)
            .get();

        try (CSVPrinter printer = new CSVPrinter(out, fmt)) {
            for (AccountRecord rec : records)
                printer.printRecord(rec.getEmail(), rec.getFirstName(), rec.getLastName(), rec.getCompany(),
                    rec.getCountry(), rec.getFailReason());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return out.toString();
    }

    /**
     * @param rec CSV record.
     * @param col Column.
     * @return Value or {@code null} if the record has no such column.
     */
    private static String value(CSVRecord rec, String col) {
        return rec.isMapped(col) && rec.isSet(col) ? rec.get(col) : null;
    }
}
