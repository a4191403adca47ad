/*
 * Reads SQL scripts and splits them into single statements. getInputStream opens the script from
 * the app's raw resources once a Context has been stored, and as a file path otherwise. Both
 * readers drop text after "//", skip blank lines, and join lines until one containing ";", giving
 * one string per statement without its semicolon. The word helpers let getQueryByTableName keep
 * only the CREATE TABLE and CREATE INDEX statements that refer to a given table.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SqlResReader {
    /**
     * Set once, by the first constructor call, to the application context; later constructors
     * leave it unchanged, and all static methods share it.
     */
    protected static Context context = null;

    public SqlResReader(Context context){
        if(SqlResReader.context == null)
        {
            SqlResReader.context = context.getApplicationContext();
        }
    }

    /**
     * Получает InputStream для ресурса
     * @param resourceName
     * @return
     */
    public static InputStream getInputStream(String resourceName){
        // Without a context the name is opened as a file path; a missing file is logged and yields
        // null.
        if(context == null){
            File resFile = new File(resourceName);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(resFile);
                return fis;
            } catch (FileNotFoundException e) {
                RVSLog.logExceptStackTrace(e);
            }
            return null;
        }
        int resourceId = -1;
        try {
            // getIdentifier returns 0 when no raw resource has this name, so the resourceId > 0
            // check then returns null.
            resourceId = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
        if(resourceId>0)
            return context.getResources().openRawResource(resourceId);

        return null;
    }

    /**
     * Разбивает строку на слова
     * @param line
     * @return
     */
    public static List<String> splitContentByWords(String line){
        List<String> result = new ArrayList<String>();
        // Splitting on \s+ yields an empty first element for a line starting with whitespace; the
        // length check drops it.
        String[] words = line.split("\\s+");
        for(String word : words){
            if(word.length() > 0){
                result.add(word);
            }
        }
        return result;
    }

    /**
     * Содержит ли строка слова "CREATE TABLE [tableName]"
     * @param list
     * @param tableName
     * @return
     */
    public static boolean isCreateTableStart(List<String> list, String tableName){
        if(list.size() < 3){
            return false;
        }
        if(!list.get(0).equals("CREATE")){
            return false;
        }
        if(!list.get(1).equals("TABLE")){
            return false;
        }
        // The table name must appear in square brackets with exact case: for tableName "users",
        // the words CREATE TABLE [users] match, but "create table" or a bare users do not.
        if(!list.get(2).equals(String.format("[%s]", tableName))){
            return false;
        }
        return true;
    }

    /**
     * Содержит ли строка слова "CREATE INDEX"
     * @param list
     * @return
     */
    public static boolean isCreateIndexStart(List<String> list){
        if(list.size() < 2){
            return false;
        }
        if(!list.get(0).equals("CREATE")){
            return false;
        }
        if(!list.get(1).equals("INDEX")){
            return false;
        }
        return true;
    }

    /**
     * Совпадает ли слово после "ON" с tableName
     */
    public static boolean isIndexOnTable(List<String> list, String tableName){
        // Only the first "ON" is used, and the next word must equal tableName exactly: "ON users
        // (id)" matches "users", but "ON users(id)" does not.
        int index = list.indexOf("ON");
        if(index < 0){
            return false;
        }
        index++;
        if(list.size() <= index){
            return false;
        }
        return list.get(index).equals(tableName);
    }

    /**
     * Оканчивается ли запрос знаком ";"
     * @param line
     * @return
     */
    public static boolean isQueryEnd(String line){
        // A semicolon anywhere in the line ends the statement, not only one at the end.
        return line.contains(";");
    }

    /**
     * Получает запросы для таблицы с названием tableName
     * @param inputStream
     * @param tableName
     * @return
     * @throws IOException
     */
    public static List<String> getQueryByTableName(InputStream inputStream, String tableName)
            throws IOException {
        List<String> queryList = new ArrayList<String>();
        if(inputStream == null){
            return queryList;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        StringBuilder queryBuilder = new StringBuilder();
        // executingCreateQuery marks being inside this table's CREATE TABLE,
        // createIndexOnTableQuery being inside any CREATE INDEX, and indexOnTable whether that
        // index's ON word matched, which may happen on any of its lines.
        boolean executingCreateQuery = false;
        boolean takingLine = false;
        boolean createIndexOnTableQuery = false;
        boolean indexOnTable = false;

        while ((line = reader.readLine()) != null) {
            String[] lineCut = line.split("//");
            line = lineCut[0];
            List<String> words = splitContentByWords(line);
            if(words.size() == 0){
                continue;
            }
            boolean endsWithSemicolon = isQueryEnd(line);
            // A new statement is only recognised while no statement is open; lines inside an open
            // statement are appended whatever they contain.
            if(!executingCreateQuery && !createIndexOnTableQuery){
                executingCreateQuery = isCreateTableStart(words, tableName);
                if(!executingCreateQuery){
                    createIndexOnTableQuery = isCreateIndexStart(words);
                }
            }
            if(executingCreateQuery){
                takingLine = !endsWithSemicolon;
            }
            else if(createIndexOnTableQuery){
                takingLine = !endsWithSemicolon;
                if(!indexOnTable){
                    indexOnTable = isIndexOnTable(words, tableName);
                }
            }
            else{
                takingLine = false;
            }

            // Only the text before the first ';' on the line is kept.
            if(executingCreateQuery || createIndexOnTableQuery){
                queryBuilder.append(line.split(";")[0]);
            }
            // A line separator is added only while the statement continues, so collected queries
            // have no trailing newline.
            if(takingLine){
                queryBuilder.append(System.getProperty("line.separator"));
            }

            // At the semicolon a CREATE TABLE is always kept and an index only if its ON matched;
            // for tableName "t", "CREATE INDEX i ON t (a);" yields "CREATE INDEX i ON t (a)". The
            // state then resets, and a statement left open at end of input is dropped.
            if(endsWithSemicolon){
                if(executingCreateQuery || (createIndexOnTableQuery && indexOnTable)){
                    queryList.add(queryBuilder.toString());
                }
                executingCreateQuery = false;
                createIndexOnTableQuery = false;
                indexOnTable = false;
                queryBuilder.setLength(0);
            }

        }
        reader.close();
        return queryList;
    }

    /**
     * Получить все запросы в файле
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static List<String> getAllQueries(InputStream inputStream) throws IOException {
        List<String> queryList = new ArrayList<String>();
        if(inputStream == null){
            return queryList;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        StringBuilder queryBuilder = new StringBuilder();
        boolean takingLine;

        while ((line = reader.readLine()) != null) {
            String[] lineCut = line.split("//");
            line = lineCut[0];
            List<String> words = splitContentByWords(line);
            if(words.size() == 0){
                continue;
            }
            // takingLine is always true here, so every non-blank line goes into the current
            // statement.
            takingLine = true;
            boolean endsWithSemicolon = isQueryEnd(line);

            if(takingLine){
                queryBuilder.append(line.split(";")[0]);
            }
            if(takingLine && !endsWithSemicolon){
                queryBuilder.append(System.getProperty("line.separator"));
            }
            // Text after the last semicolon in the input never reaches the list.
            if(endsWithSemicolon){
                queryList.add(queryBuilder.toString());
                queryBuilder.setLength(0);
            }
        }
        reader.close();
        return queryList;
    }

    public static void main(String[] arg) throws IOException{
    }
}
